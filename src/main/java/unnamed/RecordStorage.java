/*
 * Keeps arrays of ints, booleans or chars in a MIDP record store, each array under a string key,
 * and reads, overwrites or deletes them by that key. Every read, update and delete first sets the
 * shared static key and then enumerates the store with this object as the filter, so matches()
 * sees that key while the enumeration selects records; because the key is static, all instances
 * share it. Writes append a new record on every call, while updates only rewrite records that
 * already carry the key. Store and stream exceptions are printed and not rethrown, so callers see
 * failure only as a null array or an unchanged store. Open the store with the constructor and call
 * closeStore() when finished.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Each record starts with a UTF key followed by the raw values.
public final class RecordStorage
    implements RecordFilter
{

    /**
     * The open store that every method works on; it stays null if both open attempts in the
     * constructor threw, since the constructor only prints the exception.
     */
    public RecordStore rs;
    // Key used by matches() to select records during enumeration.
    public static String rsKey = null;
    /**
     * Opens the named store, creating it only when it does not exist yet.
     */
    public RecordStorage(String recordName)
    {
        try
        {
            try
            {
                // The false flag opens an existing store without creating one, so a missing store
                // lands in the catch below.
                rs = RecordStore.openRecordStore(recordName, false);
            }
            catch(RecordStoreNotFoundException rnfe)
            {
                rs = RecordStore.openRecordStore(recordName, true);
            }
        }
        catch(Exception rse)
        {
            // Catches any failure, including from the create attempt, and leaves rs as it was.
            System.out.println("Excpt: openRecordStore()" + rse);
        }
    }

    /**
     * Filter callback: reads the leading UTF key of a candidate record and compares it with the
     * shared rsKey. A null rsKey rejects every record. If the record is too short for its key,
     * readUTF throws, filterData stays null, and equals(null) is false, so the record is left out.
     */
    public final boolean matches(byte candidate[])
        throws IllegalArgumentException
    {
        if(rsKey == null)
            return false;
        java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(candidate);
        java.io.DataInputStream dis = new java.io.DataInputStream(bais);
        String filterData = null;
        try
        {
            filterData = dis.readUTF();
        }
        catch(EOFException eof)
        {
            System.out.println(eof);
            eof.printStackTrace();
        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        return rsKey.equals(filterData);
    }

    /**
     * Returns the values of the matching record, read back as signed numbers: with bytesPerInt 1 a
     * stored 200 comes back as -56, and with 2 a stored 40000 comes back as -25536. With a size
     * other than 1, 2 or 4, the array is allocated but left as zeros; a size of 0 throws
     * ArithmeticException at the division, which is not caught here.
     */
    public final int[] readInts(String dataType, int bytesPerInt)
    {
        // Must be set before enumerateRecords, because the filter reads it while choosing records.
        rsKey = dataType;
        int receivedInts[] = null;
        try
        {
            // With a null comparator the order of matching records is unspecified.
            RecordEnumeration re = rs.enumerateRecords(this, null, true);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    byte mixedData[] = rs.getRecord(re.nextRecordId());
                    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(mixedData);
                    java.io.DataInputStream dis = new java.io.DataInputStream(bais);
                    try
                    {
                        // Skips the key so that only the value bytes remain.
                        dis.readUTF();
                        // Example: key "hp" takes 2 length bytes plus 2 characters, 4 bytes in
                        // all; a 17-byte record then leaves 13 bytes, and with bytesPerInt 4 that
                        // gives 3 ints, with the one leftover byte unread.
                        int iLen = dis.available() / bytesPerInt;
                        // Each matching record replaces the array, so when writeInts has appended
                        // several records under one key, the one enumerated last is returned.
                        receivedInts = new int[iLen];
                        for(int i = 0; i < iLen; i++)
                            if(bytesPerInt == 1)
                                receivedInts[i] = dis.readByte();
                            else
                            if(bytesPerInt == 2)
                                receivedInts[i] = dis.readShort();
                            else
                            if(bytesPerInt == 4)
                                receivedInts[i] = dis.readInt();

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
        // Null when no record matched or the enumeration could not be built.
        return receivedInts;
    }

    /**
     * One byte per value, with any nonzero byte read as true; the count is simply the number of
     * bytes after the key.
     */
    public final boolean[] readBooleans(String dataType)
    {
        rsKey = dataType;
        boolean receivedBooleans[] = null;
        try
        {
            RecordEnumeration re = rs.enumerateRecords(this, null, true);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    byte mixedData[] = rs.getRecord(re.nextRecordId());
                    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(mixedData);
                    java.io.DataInputStream dis = new java.io.DataInputStream(bais);
                    try
                    {
                        dis.readUTF();
                        int iLen = dis.available();
                        receivedBooleans = new boolean[iLen];
                        for(int i = 0; i < iLen; i++)
                            receivedBooleans[i] = dis.readBoolean();

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
        return receivedBooleans;
    }

    /**
     * Two bytes per char, big-endian; an odd trailing byte is ignored, so 7 value bytes give 3
     * chars.
     */
    public final char[] readChars(String dataType)
    {
        rsKey = dataType;
        char receivedChars[] = null;
        try
        {
            RecordEnumeration re = rs.enumerateRecords(this, null, true);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    byte mixedData[] = rs.getRecord(re.nextRecordId());
                    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(mixedData);
                    java.io.DataInputStream dis = new java.io.DataInputStream(bais);
                    try
                    {
                        dis.readUTF();
                        // Example: 7 remaining bytes divided by 2 gives 3 chars.
                        int iLen = dis.available() / 2;
                        receivedChars = new char[iLen];
                        for(int i = 0; i < iLen; i++)
                            receivedChars[i] = dis.readChar();

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
        return receivedChars;
    }

    /**
     * Appends a new record on every call, even if the key is already stored. writeByte keeps only
     * the low 8 bits and writeShort the low 16, so 300 written with bytesPerInt 1 is stored as 44.
     * With any other size only the key is written, and reading it back yields an empty array.
     */
    public final void writeInts(String key, int dataStoreInts[], int bytesPerInt)
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
        try
        {
            // writeUTF prefixes the key with its 2-byte encoded length, which is what readUTF in
            // matches() and the readers expects.
            dos.writeUTF(key);
            for(int i = 0; i < dataStoreInts.length; i++)
            {
                if(bytesPerInt == 1)
                    dos.writeByte(dataStoreInts[i]);
                else
                if(bytesPerInt == 2)
                    dos.writeShort(dataStoreInts[i]);
                else
                if(bytesPerInt == 4)
                    dos.writeInt(dataStoreInts[i]);
            }

        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        byte b[] = baos.toByteArray();
        try
        {
            // The record id returned here is not kept; records are found again only by their key.
            rs.addRecord(b, 0, b.length);
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Stores one byte per value after the key, matching what readBooleans expects.
     */
    public final void writeBooleans(String key, boolean booleans[])
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
        try
        {
            dos.writeUTF(key);
            for(int i = 0; i < booleans.length; i++)
                dos.writeBoolean(booleans[i]);

        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        byte b[] = baos.toByteArray();
        try
        {
            rs.addRecord(b, 0, b.length);
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Stores two bytes per char after the key, so n chars take 2n bytes.
     */
    public final void writeChars(String key, char chars[])
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
        try
        {
            dos.writeUTF(key);
            for(int i = 0; i < chars.length; i++)
                dos.writeChar(chars[i]);

        }
        catch(IOException ioe)
        {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        byte b[] = baos.toByteArray();
        try
        {
            rs.addRecord(b, 0, b.length);
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * The parameter shadows the static field, so the field is set through the class name. Every
     * matching record is overwritten with the same new contents. No record is ever added, so a key
     * that was never written stays absent.
     */
    public final void updateInts(String rsKey, int dataStoreInts[], int bytesPerInt)
    {
        RecordStorage.rsKey = rsKey;
        try
        {
            // keepUpdated false takes the set of ids once, so the setRecord calls inside the loop
            // do not rebuild the enumeration.
            RecordEnumeration re = rs.enumerateRecords(this, null, false);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    int nextRecordId = re.nextRecordId();
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
                    try
                    {
                        // This is the parameter, which holds the same value as the static key.
                        dos.writeUTF(rsKey);
                        for(int i = 0; i < dataStoreInts.length; i++)
                        {
                            if(bytesPerInt == 1)
                                dos.writeByte(dataStoreInts[i]);
                            else
                            if(bytesPerInt == 2)
                                dos.writeShort(dataStoreInts[i]);
                            else
                            if(bytesPerInt == 4)
                                dos.writeInt(dataStoreInts[i]);
                        }

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                    byte b[] = baos.toByteArray();
                    try
                    {
                        // Replaces the whole record, so the new data may be longer or shorter than
                        // the old.
                        rs.setRecord(nextRecordId, b, 0, b.length);
                    }
                    catch(RecordStoreException rsex)
                    {
                        System.out.println(rsex);
                        rsex.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Same as updateInts but with one byte per boolean; only records already under the key are
     * rewritten.
     */
    public final void updateBooleans(String key, boolean booleans[])
    {
        rsKey = key;
        try
        {
            RecordEnumeration re = rs.enumerateRecords(this, null, false);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    int nextRecordId = re.nextRecordId();
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
                    try
                    {
                        dos.writeUTF(key);
                        for(int i = 0; i < booleans.length; i++)
                            dos.writeBoolean(booleans[i]);

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                    byte b[] = baos.toByteArray();
                    try
                    {
                        rs.setRecord(nextRecordId, b, 0, b.length);
                    }
                    catch(RecordStoreException rsex)
                    {
                        System.out.println(rsex);
                        rsex.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Same as updateInts but with two bytes per char; the parameter again shadows the static key.
     */
    public final void updateChars(String rsKey, char chars[])
    {
        RecordStorage.rsKey = rsKey;
        try
        {
            RecordEnumeration re = rs.enumerateRecords(this, null, false);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    int nextRecordId = re.nextRecordId();
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
                    try
                    {
                        dos.writeUTF(rsKey);
                        for(int i = 0; i < chars.length; i++)
                            dos.writeChar(chars[i]);

                    }
                    catch(EOFException eof)
                    {
                        System.out.println(eof);
                        eof.printStackTrace();
                    }
                    byte b[] = baos.toByteArray();
                    try
                    {
                        rs.setRecord(nextRecordId, b, 0, b.length);
                    }
                    catch(RecordStoreException rsex)
                    {
                        System.out.println(rsex);
                        rsex.printStackTrace();
                    }
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
            catch(IOException ioe)
            {
                System.out.println(ioe);
                ioe.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Removes every record whose key matches.
     */
    public final void deleteRecords(String key)
    {
        rsKey = key;
        try
        {
            // The ids are taken once, so deleting records during the loop does not disturb the
            // iteration.
            RecordEnumeration re = rs.enumerateRecords(this, null, false);
            try
            {
                do
                {
                    if(!re.hasNextElement())
                        break;
                    int nextRecordId = re.nextRecordId();
                    rs.deleteRecord(nextRecordId);
                } while(true);
                re.destroy();
            }
            catch(RecordStoreException rsex)
            {
                System.out.println(rsex);
                rsex.printStackTrace();
            }
        }
        catch(RecordStoreException rsex)
        {
            System.out.println(rsex);
            rsex.printStackTrace();
        }
    }

    /**
     * Closes the store only if it was opened; rs still refers to it afterwards.
     */
    public final void closeStore()
    {
        if(rs != null)
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception rse)
            {
                System.out.println("Excpt: closeRecordStore()" + rse);
            }
    }
}
