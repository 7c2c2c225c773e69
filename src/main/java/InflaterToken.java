/**
 * A blank class that is used as a unlock token for creating a limited access
 * object.
 *
 * @see Inflater
 */
public class InflaterToken {
}
