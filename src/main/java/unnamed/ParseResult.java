package unnamed;

/**
 * The running value and read position of ExpressionEvaluator's recursive-descent parser.
 */
public final class ParseResult {
	public int value;
	public int index;
}
