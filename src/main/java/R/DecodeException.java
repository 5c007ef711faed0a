package R;

/** An image or camo that can't be used; kind 0: nothing decodable in it. */
public final class DecodeException extends Exception {
    public DecodeException(String message, int kind) {
        super(message);
    }
}
