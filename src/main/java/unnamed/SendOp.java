package unnamed;

/**
 * The page of a message list that is shown again after messages were deleted from it: the
 * anchor message the page is fetched from, the direction, and the page that follows.
 */
public abstract class SendOp {

    public int batchSize;
    public boolean finished;
    public SendOp next;
    public boolean reverse;
    public String rangeStart;
    public String rangeEnd;

    // Marks the list as complete; reverse turns the fetch direction round.
    public void complete(boolean more, boolean reverse) {
        // finished is true exactly when no more is reported.
        this.finished = !more;
        this.reverse = reverse;
    }

    // Moves on to the page after this one: its anchor becomes the one fetched from.
    public void advance() {
        // Without a following page the range stays as it is.
        if (next != null) {
            rangeStart = next.rangeStart;
            rangeEnd = next.rangeEnd;
        }
    }
}
