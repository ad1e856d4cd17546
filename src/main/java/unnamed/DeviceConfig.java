package unnamed;

public class DeviceConfig {
    public int index;
    public int width;
    public int height;
    public String text;
    public String description;
    public float alpha;
    public float rotation;
    public boolean enabled;
    public String hint;
    public String label;
    public int gravity;
    public boolean visible;
    public int count;
    public float padding[];
    public float margin[];
    public float scale[];

    /**
     * Fixed sizes: four padding and four margin values, two scale values.
     */
    public DeviceConfig()
    {
        padding = new float[4];
        margin = new float[4];
        scale = new float[2];
    }
}
