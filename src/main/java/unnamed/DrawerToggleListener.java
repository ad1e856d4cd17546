/*
 * Click handler for a drawer toggle: when the toggle's drawerIndicatorEnabled flag is set it reads
 * the start side's lockMode and whether a start drawer view is active, then makes one of two
 * DrawerLayout calls for GravityCompat.START or neither.
 */
package unnamed;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Objects;

public class DrawerToggleListener implements View.OnClickListener
{
    public final DrawerToggle toggler;

    public DrawerToggleListener(DrawerToggle toggler)
    {
        this.toggler = toggler;
    }

    @Override public void onClick(View v)
    {
        if(toggler.drawerIndicatorEnabled)
        {
            int lockMode = toggler.drawerLayout.h(GravityCompat.START);
            // Stays false when no start drawer view exists.
            boolean hasActiveDrawer = false;
            DrawerLayout drawerLayout = toggler.drawerLayout;
            View drawerView = drawerLayout.e(GravityCompat.START);
            if(drawerView != null)
            {
                hasActiveDrawer = drawerLayout.q(drawerView);
            }

            // The first call runs when hasActiveDrawer is true unless lockMode is
            // LOCK_MODE_LOCKED_OPEN; otherwise the second runs unless lockMode is
            // LOCK_MODE_LOCKED_CLOSED, so a locked-closed side with no active drawer does nothing.
            if(hasActiveDrawer && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            {
                toggler.drawerLayout.b(GravityCompat.START);
            }
            else if(lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            {
                DrawerLayout drawerLayout2 = toggler.drawerLayout;
                int gravity = GravityCompat.START;
                View drawerView2 = drawerLayout2.e(gravity);
                if(drawerView2 != null)
                {
                    drawerLayout2.s(drawerView2, true);
                }
                else
                {
                    // With no view for START the click fails with IllegalArgumentException, its
                    // message ending in the text k returns for the gravity.
                    throw new IllegalArgumentException(StringBuilders.startWith("No drawer view found with gravity ")
                            .append(DrawerLayout.k(gravity)).toString());
                }
            }
        }
        else
        {
            Objects.requireNonNull(toggler);
        }
    }
}
