package jp.ac.cyroto.s1113099.android.throwsmartphone;

/**
 * Exception to notice necessary sensor was not found.
 *
 */
public class SensorNotFoundException extends Exception {

}
