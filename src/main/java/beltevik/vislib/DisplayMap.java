/*
 * Wraps a native object addressed by a long handle and forwards swipe, rotation and acceleration
 * input to native routines that each return a location value. The public constructor creates the
 * object through init and takes ownership of it, while the protected constructor adopts an
 * existing handle with whatever ownership the caller passes. release frees the native object only
 * when this wrapper owns it, then zeroes the handle, and finalize calls release.
 */
package beltevik.vislib;

public class DisplayMap{
  protected transient long cPtr;
  protected transient boolean cMemOwn;
  
  /**
   * Leaves the handle zero and ownership false, so release has nothing to do.
   */
  protected DisplayMap() {
    this.cPtr = 0;
  }
  
  public DisplayMap(double numImages, double startWidth, double startHeight, int imageWidth,
                    int imageHeight, boolean loopClosed, float swipeMultiplier) {
            this.cPtr = init(numImages, startWidth, startHeight, imageWidth, imageHeight, loopClosed, swipeMultiplier);
            this.cMemOwn = true;
  }
  
  protected DisplayMap(long cPtr, boolean cMemOwn) {
      this.cPtr = cPtr;
      this.cMemOwn = cMemOwn;
  }
  
  /**
   * Gives 0 for null, so a missing map is passed on as a zero handle.
   */
  protected static long getCPtr(DisplayMap obj) {
      return (obj == null) ? 0 : obj.cPtr;
  }

  private native static void delete(long cPtr);
  private native static double getLocationFromAcceleration(long cPtr, double ax, double ay, double seconds, int orientationInverter);
  private native static double getLocationFromRotation(long cPtr, double dx, double dy, double timestamp, double angVel, int orientationInverter);
  private native static double getLocationFromSwipe(long cPtr, double dx, double timestamp);
  public native static long init(double numImages, double startWidth, double startHeight, int imageWidth,
                                  int imageHeight, boolean loopClosed, float swipeMultiplier);
  private native static void setLoopClosed(long cPtr, boolean loopClosed);
  private native static void setSwipeMultiplier(long cPtr, double swipeMultiplier);
  
  public double locationFromSwipe(double dx, double timestamp){
      return getLocationFromSwipe(this.cPtr, dx, timestamp);
  }
  
  public double locationFromRotation(double dx, double dy, double timestamp, double angVel, 
                                     int orientationInverter){
      return getLocationFromRotation(this.cPtr, dx, dy, timestamp, angVel, orientationInverter);
  }
  
  public double locationFromAcceleration(double ax, double ay, double seconds, int orientationInverter){
      return getLocationFromAcceleration(this.cPtr, ax, ay, seconds, orientationInverter);
  }
  
  public synchronized void release() {
      // Being synchronized and checking for zero means delete runs at most once, even if release
      // is called again or from finalize.
      if (cPtr != 0) {
    	  if (cMemOwn) {
    		  cMemOwn = false;
    		  delete(cPtr);
    	  }
          cPtr = 0;
      }
  }

  public void setSwipeMultiplier(double swipeMultiplier){
    setSwipeMultiplier(this.cPtr, swipeMultiplier);
  }

  public void setLoopClosed(boolean loopClosed){
    setLoopClosed(this.cPtr, loopClosed);
  }

  @Override
  protected void finalize() {
      release();
  }
}
