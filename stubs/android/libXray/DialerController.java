/*
 * Stand-in for the Xray core's libXray.DialerController: the app protects the core's sockets.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
