package bwf.easypdf;

/** Unchecked failure of an easypdf call, with the reason the caller can act on. */
public final class EasyPdfException extends RuntimeException {

    /** What went wrong: the input given, or the output that could not be made from it. */
    public enum Reason { INPUT, OUTPUT }

    private final Reason reason;

    public EasyPdfException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public EasyPdfException(String message, Reason reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * Lets callers tell rejected input from output that could not be produced, without parsing the
     * message.
     */
    public Reason getReason() {
        return reason;
    }
}
