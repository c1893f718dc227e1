package unnamed;

/** A text value of the server config. */
public final class ConfigString {
    public String value;

    public ConfigString(String value) {
        this.value = value;
    }
}
