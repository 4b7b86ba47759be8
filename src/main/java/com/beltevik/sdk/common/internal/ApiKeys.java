/*
 * Holds fixed string values as public constants: twenty-six CLIENT_KEY_ entries with letter
 * suffixes and one host name. Because they are static final compile-time constants, they are
 * copied into every class that reads them, so an edited value reaches those classes only when they
 * are recompiled too.
 */
package com.beltevik.sdk.common.internal;

/**
 * Contains only constants, with no methods or instance fields.
 */
public class ApiKeys {
    /**
     * The keys are not declared in letter order: Z comes first and B last, so look a key up by its
     * name, not by its place in the file.
     */
    public static final String CLIENT_KEY_Z = "6edfb7393b7b0b856550871cfec069ad";
    public static final String CLIENT_KEY_A = "6d0b76a6d8aff7e2652acb53b8302889";
    /**
     * Holds a bare host label with no scheme, port or path, unlike the key constants around it.
     */
    public static final String API_HOST_CHINA = "api.china";
    
    public static final String CLIENT_KEY_C = "b1bd9d888e2fb65b72f5df9cd9b50b31";
    public static final String CLIENT_KEY_D = "291e43318ac7b085331f19d7d8a70628";
    public static final String CLIENT_KEY_E = "1bde3bd21e3a723c3f26fcab9c519c51";
    public static final String CLIENT_KEY_F = "0ba57292f5970a0d20f29b2b66bf957e";
    public static final String CLIENT_KEY_G = "b15263494e111711498b8c6b0967599f";
    public static final String CLIENT_KEY_H = "03051ba9c8a7bfceb6a12f53cbc0b924";
    public static final String CLIENT_KEY_I = "a0287efca32badb300a54fbd9b70c2d8";
    public static final String CLIENT_KEY_J = "c6cba828c7052073880817c665eae1e8";
    public static final String CLIENT_KEY_K = "8cc9f869acdb6270a2a94e6ac371d668";
    public static final String CLIENT_KEY_L = "80c24ecdf0916df48d51c9e43d045a74";
    public static final String CLIENT_KEY_M = "931f6c33858bfa0378b8ba1f2f5f9c59";
    public static final String CLIENT_KEY_N = "a7a0a22cf7928f0a4ae4dd89a46ebe2c";
    public static final String CLIENT_KEY_O = "38f2810c3dc555a2a866cb11e93ece7e";
    public static final String CLIENT_KEY_P = "cea5711c3478ebb7273e61b880a70062";
    public static final String CLIENT_KEY_Q = "3b00a5bc56cd5e793566bfcd56532685";
    public static final String CLIENT_KEY_R = "25e8878ce7bdf48cbab549666f6bc56e";
    public static final String CLIENT_KEY_S = "4a3502f8303fadbe88fdff03eb43f6a2";
    public static final String CLIENT_KEY_T = "414b93c9ef0f9caff64c28832e731cd1";
    public static final String CLIENT_KEY_U = "37a6dc7b912b507ca25baae4226f22b7";
    public static final String CLIENT_KEY_V = "80754aed8995a6bcccee3aea6b28bc67";
    public static final String CLIENT_KEY_W = "a1d431985ffadf1e432d16bb787113f8";
    public static final String CLIENT_KEY_X = "458ac90312c7a361876a9034d982c42b";
    public static final String CLIENT_KEY_Y = "8115f4dcd4939762c34a438dafda1d42";

	public static final String CLIENT_KEY_B = "479cc92767bc884282326c7bcd2e36fd";
}
