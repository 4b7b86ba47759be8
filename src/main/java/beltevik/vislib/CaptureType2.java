/*
 * Enumerates ten capture kinds as plain constants with no fields or methods.
 */
package beltevik.vislib;

public enum CaptureType2 {
    MANUAL,
    OBJECT,
    PANORAMA,
    PORTRAIT,
    CAR,
    TURNTABLE,
    TABLETOP,
    STAB3D,
    CARV2,
    PERSONV2
}
