package app.vault;

public final class Empty extends CollectionUtils2 {
    public static final Empty INSTANCE = new Empty();
}
