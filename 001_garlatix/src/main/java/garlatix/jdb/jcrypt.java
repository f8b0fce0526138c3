package garlatix.jdb;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Chiffrement crypt(3) traditionnel (DES) des anciens mots de passe, par commons-codec.
 */
public class jcrypt {

    public static String crypt(String salt, String password) {
        // commons-codec takes the password first and the salt second.
        return UnixCrypt.crypt(password, salt);
    }
}
