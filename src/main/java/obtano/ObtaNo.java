package obtano;

/**
 * @see ZainConnect
 */
public class ObtaNo {

    /**
     * Main function
     *
     * @param args
     */
    public static void main(String[] args) {
        // The constructor runs the receive loop and never returns.
        new ZainConnect();
    }


}
