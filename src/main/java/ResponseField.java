/**
 * One "name=value" line of an answer element.
 */
public final class ResponseField {
    private String name;
    private String value;

    public ResponseField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final Object getValue() {
        return value;
    }
}
