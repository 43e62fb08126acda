package com.haima.hmcp.beans;

/**
 * The caller's camera settings, handed to the camera wrapper at init.
 */
public class CameraConfig {
}
