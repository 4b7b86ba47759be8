package beltevik.vislib;

/** A point in time, in seconds since the epoch. */
public class Date {
    private double timestamp;

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
