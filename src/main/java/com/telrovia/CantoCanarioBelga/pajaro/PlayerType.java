package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * How tracks are played: STREAM plays them with the app's own AudioService.
 */
public enum PlayerType {
    STREAM
}
