package unnamed;

/**
 * A fixed-capacity stack of ints, used by ExpressionEvaluator for operators and values.
 */
public final class IntStack {
	public int size;
	private int[] data;

	public IntStack(int capacity) {
		this.data = new int[capacity];
	}

	public final void push(int value) {
		this.data[this.size++] = value;
	}

	public final int pop() {
		return this.data[--this.size];
	}

	public final int peek() {
		return this.data[this.size - 1];
	}
}
