package belvolia.protobuf;

/** Stand-in for the daemon library's RPC failure: thrown when the daemon cannot be reached. */
public class RpcLayerException extends Exception {

    private static final long serialVersionUID = 1L;

    public RpcLayerException(String message) {
        super(message);
    }
}
