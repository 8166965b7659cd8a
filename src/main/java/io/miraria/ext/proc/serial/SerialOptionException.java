package io.miraria.ext.proc.serial;

/**
 * A setting of a serial line that the chosen serial program can't apply.
 */
public class SerialOptionException extends Exception {

    public SerialOptionException(String program, String option) {
        super(program + " does not support " + option);
    }
}
