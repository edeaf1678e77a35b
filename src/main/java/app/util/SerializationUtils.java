/*
 * Turns a Serializable object into Base64 text through Java serialization, and turns such text
 * back into an object. Both directions print and swallow errors, returning null on failure.
 */
package app.util;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class SerializationUtils {

    public static String serializeToBase64(Serializable object) {
        String value = null;

        //Object to byte array stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            byte[] objectBytes = baos.toByteArray();

            baos.close();

            //Convert to base64 stream
            baos = new ByteArrayOutputStream();
            Base64OutputStream b64 = new Base64OutputStream(baos, Base64.DEFAULT);
            b64.write(objectBytes);

            // Closing the Base64 stream writes the final padded group, so it must come before
            // toByteArray.
            b64.close();
            baos.close();

            // Base64 output is ASCII only, so the platform charset turns it into text unchanged.
            value = new String(baos.toByteArray());
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return value;
    }

    public static Object deserializeFromBase64(String base64SerializedObject) {
        Object object = null;

        try {
            //Set up a Base 64 stream
            ByteArrayInputStream bais = new ByteArrayInputStream(base64SerializedObject.getBytes());
            // Uses the same DEFAULT flags as the encoder, so line breaks in the text are accepted.
            Base64InputStream b64is = new Base64InputStream(bais, Base64.DEFAULT);

            //Create an object input stream to convert bytes to an object
            ObjectInputStream ois = new ObjectInputStream(b64is);

            //Read the object from the stream
            object = ois.readObject();
        } catch (Exception ex) {
            // Any exception, such as corrupt input or an unknown class, leaves the result null.
            // The returned Object must be cast by the caller.
            ex.printStackTrace();
        }

        return object;
    }

}
