/*
 * Builds a toString-style description: add stores "key=value" strings in call order and returns
 * this for chaining, and toString joins them as SimpleName{a=1, b=2}.
 */
package unnamed;

import androidx.annotation.RecentlyNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ObjectDescriber {
    /** Original object being described. */
    public final Object value;

    public final List<String> entries;

    /**
     * Adds a string representation of the assigned value to the entries.
     */
    @RecentlyNonNull
    public final ObjectDescriber add(@RecentlyNonNull String key, Object valueToAdd) {
        // Capacity covers key, "=" and value. A null value prints as "null" through
        // String.valueOf, and a null key throws at key.length().
        entries.add(new StringBuilder(key.length() + 1 +
                String.valueOf(valueToAdd).length())
                .append(key).append("=").append(String.valueOf(valueToAdd)).toString());
        return this;
    }

    @Override
    @RecentlyNonNull
    public final String toString() {
        StringBuilder content = new StringBuilder(100).append(value.getClass().getSimpleName()).
                append('{');
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            content.append(entries.get(i));
            // The separator goes only between entries; with no entries the result is Name{}.
            if (i < size - 1) {
                content.append(", ");
            }
        }
        return content.append('}').toString();
    }

    public ObjectDescriber(Object value, DescriberAccess wrapper) {
        // A null value throws here, so toString can always read its class name.
        this.value = Objects.requireNonNull(value, "null reference");
        entries = new ArrayList<>();
    }
}
