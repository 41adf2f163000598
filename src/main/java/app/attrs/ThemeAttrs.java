package app.attrs;

/** Attribute ids read together from a styled attribute set, in resource order. */
public abstract class ThemeAttrs {
    /**
     * Keep these ascending, as obtainStyledAttributes expects; an attribute's position here is its
     * lookup index.
     */
    public static final int[] ids = {16842948, 16842987, 16842993, 2130969017, 2130969018, 2130969019, 2130969020,
            2130969021, 2130969166, 2130969444, 2130969498, 2130969504};
}
