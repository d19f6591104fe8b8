/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.nucleus;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
