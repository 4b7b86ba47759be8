package beltevik.vislib;

import java.util.ArrayList;

/** The frames of a fyuse, in order. */
public class FyuseFrameInformationVec extends ArrayList<FyuseFrameInformation> {
}
