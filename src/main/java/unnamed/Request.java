package unnamed;

/**
 * The request a progress report belongs to; progress reports made so far carry none.
 */
public class Request {
}
