/**
 * Writes the run's log: each message as one line on standard output.
 */
public class LogHandler {
    public void log(String message) {
        // println ends each message with the platform line separator.
        System.out.println(message);
    }
}
