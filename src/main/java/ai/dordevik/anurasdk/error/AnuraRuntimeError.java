/*
 * Unchecked exception for SDK failures; the no-argument form carries a fixed message for branches
 * treated as unreachable.
 */
package ai.dordevik.anurasdk.error;

public class AnuraRuntimeError extends RuntimeException {

    public AnuraRuntimeError(){
        super("It is a programming error, impossible to reach here!");
    }

    public AnuraRuntimeError(String message) {
        super(message);
    }

    public AnuraRuntimeError(String message, Throwable cause) {
        super(message, cause);
    }
}
