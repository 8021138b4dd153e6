/*
 * Stand-in for the project's own string decoder, which is not part of this source: it decodes
 * nothing and hands each text back as it is. Credentials that the code hides with it therefore
 * reach the servers in their encoded form.
 */
package com.eldatec.libs.core;

public class Cipher {
    public static String decrypt(String text) {
        return text;
    }
}
