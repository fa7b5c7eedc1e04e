/*
 * Turns a phone-verification error code into the Spanish message shown to the user, one fixed text
 * per known code, by returning straight from each switch case.
 */
package com.elvotra.siju;

/**
 * Texts for the errors of the phone-number verification.
 */
public class LinkHistory {

    /**
     * 0 generic, 1 network, 4 too many requests, 5 invalid number or code, 6 service refused
     * ("Error 403"); any other code gives the generic text.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return "No hay conexión. Comprueba tu conexión a internet e inténtalo de nuevo.";
            case 4:
                return "Has hecho demasiados intentos. Espera un rato antes de volver a intentarlo.";
            case 5:
                return "El número de teléfono o el código no es válido.";
            case 6:
                return "El servicio de verificación rechazó la solicitud (Error 403).";
            // Code 0 shares the default branch, so 0 and every unlisted value, such as 2, 3 or a
            // negative code, give the same generic text.
            case 0:
            default:
                return "No se pudo verificar el número de teléfono. Inténtalo de nuevo.";
        }
    }
}
