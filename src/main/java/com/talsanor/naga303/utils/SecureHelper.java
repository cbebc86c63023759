/*
 * Keeps one string on disk encrypted under a password, along with the remember-me preferences.
 * secureCredentials derives an AES key from the password with PBKDF2 and a fresh random salt,
 * encrypts in CBC mode with a fresh IV, and serializes salt, IV and ciphertext as a map into a
 * private file. getCredentials reads that map back and repeats the key derivation with the stored
 * salt. A wrong password or an unreadable file yields null rather than an exception, and
 * deleteData removes the file and clears the remember-me entries.
 */
package com.talsanor.naga303.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureHelper {

    /**
     * Used to locate both the private files directory and the preferences file.
     */
    private final Context context;

    private static final String TAG = SecureHelper.class.getSimpleName();

    public SecureHelper(Context context){
        this.context = context;
    }

    /**
     * Converts to bytes with the platform default charset, matching new String in getCredentials.
     * If encryption fails, the empty map is still saved and replaces any earlier file.
     */
    public void secureCredentials (String data, String pass){
        saveData(encryptData(data.getBytes(), pass));
    }

    /**
     * A missing or corrupt file makes readData return an empty map. decryptData then fails on the
     * null salt, so this returns null just as it does for a wrong password.
     */
    public String getCredentials (String pass){
        byte[] decryptedData;
        String credits = null;

        HashMap<String, byte[]> savedData = readData();
        decryptedData = decryptData(savedData, pass);
        if (decryptedData != null){
            credits = new String(decryptedData);
        }

        return credits;
    }

    /**
     * The map holds "salt", "iv", and the ciphertext under "encrypted", so the password is not
     * written. Any exception is logged and the map is returned as filled so far.
     */
    private HashMap<String, byte[]> encryptData (byte[] data, String userPass) {
        byte[] encrypted;
        byte[] salt;
        byte[] iv;
        HashMap<String, byte[]> saveEncryptedData = new HashMap<>();

        try {
            salt = generateSalt();
            iv = generateIV();

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            // password to key using PBKDF2
            char[] password = userPass.toCharArray();
            // Uses the same 1324 iterations and 256-bit length as decryptData, giving 32 key bytes
            // for AES-256. Changing either value here alone makes existing files undecryptable.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, 1324, 256);  // hard coded 256 bit keylenght
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte [] keyBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            // begin encryption
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            encrypted = cipher.doFinal(data);
            saveEncryptedData.put("salt", salt);
            saveEncryptedData.put("iv", iv);
            saveEncryptedData.put("encrypted", encrypted);
        } catch (Exception exception) {
            Log.e(TAG, "Encryption Exception: ", exception);
        }
        return saveEncryptedData;
    }

    /**
     * Any exception is logged and null returned. That includes a map with no ciphertext or a bad
     * padding check. A file written before "encrypted" keeps the ciphertext under the password.
     */
    private byte[] decryptData (HashMap<String, byte[]> decryptedData, String userPass) {
        byte[] decrypted = null;
        try {
            byte[] savedSalt = decryptedData.get("salt");
            byte[] savedIV = decryptedData.get("iv");
            byte[] savedEncrypted = decryptedData.containsKey("encrypted") ? decryptedData.get("encrypted") : decryptedData.get(userPass);

            //password to key using PBKDF2
            char[] password = userPass.toCharArray();
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, savedSalt, 1324, 256);  // hard coded 256 bit keylenght
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte [] keyBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            // begin decryption
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivParams = new IvParameterSpec(savedIV);
            // A wrong salt, IV or password is not detected here. It surfaces only in doFinal,
            // usually as a padding failure.
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            decrypted = cipher.doFinal(savedEncrypted);

        } catch (Exception e) {
            Log.e(TAG,"Decryption Exception", e);
        }

        return decrypted;
    }

    private void saveData (HashMap<String, byte[]> encryptedData) {
        try {
            // MODE_PRIVATE truncates and replaces any earlier file, so only the latest credentials
            // are kept.
            FileOutputStream fileOutputStream = context.openFileOutput(Constant.CREDIT_DATA, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(encryptedData);
            // Closing the object stream also closes the file stream beneath it, which flushes the
            // map to disk.
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deleteData (){
        File savedData = new File(context.getFilesDir(), Constant.CREDIT_DATA);
        // The boolean result is ignored, so a missing file is not treated as an error. The
        // remember-me entries are then reset to false, an empty date and zero duration.
        savedData.delete();
        //remember duedate
        updateRememberPref(false, "", 0);
    }

    public boolean isDataAvailable (){
        File savedData = new File(context.getFilesDir(), Constant.CREDIT_DATA);
        // Checks only that the file exists. A file that fails to deserialize or decrypt still
        // counts as available.
        return savedData.exists();
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, byte[]> readData () {
        HashMap<String, byte[]> readData = new HashMap<>();
        // Builds the same path that openFileOutput writes to and that isDataAvailable and
        // deleteData check.
        try (FileInputStream fileInputStream = new FileInputStream(context.getFilesDir()+"/"+Constant.CREDIT_DATA);
             ObjectInputStream inputStream = new ObjectInputStream(fileInputStream)) {

            // If this fails, the empty map from above is returned, so callers see missing keys
            // instead of an exception.
            readData = (HashMap<String, byte[]>) inputStream.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return readData;
    }

    private byte[] generateSalt (){
        SecureRandom random = new SecureRandom();
        // Decryption reads the salt back from the file, so this size can change for new files
        // without breaking old ones.
        byte[] salt = new byte[256];
        random.nextBytes(salt);

        return salt;
    }

    private byte[] generateIV (){
        SecureRandom random = new SecureRandom();
        // The IV must be exactly 16 bytes for AES-CBC, or cipher.init throws and encryption yields
        // an empty map.
        byte[] iv = new byte[16]; // AES block size bytes
        random.nextBytes(iv);

        return iv;
    }

    /**
     * Makes three separate apply writes, each committed on its own. deleteData calls it with
     * false, "" and 0 to clear the state.
     */
    public void updateRememberPref (boolean state, String dueDate, int duration){

        PreferenceConnector.writeString(context,
                PreferenceConnector.REMEMBER_DUE_DATE, dueDate);
        PreferenceConnector.writeInt(context,
                PreferenceConnector.REMEMBER_DURATION, duration);
        PreferenceConnector.writeBoolean(context,
                PreferenceConnector.REMEMBER_ME, state);
    }

    /**
     * Counts today as day one. For example, hari 1 gives today's date and hari 7 gives the date
     * six days ahead, formatted dd/MM/yyyy in the default locale and time zone.
     */
    public String getDueDate (int hari){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, hari-1);

        return sdf.format(calendar.getTime());
    }

}
