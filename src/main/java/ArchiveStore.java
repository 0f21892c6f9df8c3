/*
 * Keeps a fixed number of small byte records in one MIDP record store whose name is held
 * statically, so every call works on the same store. setArchiveName must be called first and
 * setArchiveAmount next, because it creates the store and fills it with one-byte placeholder
 * records. The read, write, empty and copy calls open the store without creating it and address
 * records by id. Each call opens the store, does one operation and closes it again, and every
 * failure is printed and swallowed rather than thrown, so callers see only a null read or an
 * unchanged record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ArchiveStore
{
    private static String archiveName = null;
    /**
     * The record count last asked for; it is kept even when the store is left at another size
     * because forceCreate was false.
     */
    private static byte archiveAmount = 0;

    public static void setArchiveName(String archiveName)
    {
        ArchiveStore.archiveName = archiveName;
    }

    public static void setArchiveAmount(byte archiveAmount, boolean forceCreate)
    {
        ArchiveStore.archiveAmount = archiveAmount;

        try
        {
            // Content of an unused record; emptyArchiveRecord writes the same single byte.
            byte[] byteBuffer = new byte[]{-1};

            RecordStore recordStore = RecordStore.openRecordStore(archiveName, true);

            // An empty store is filled with archiveAmount placeholders; in a freshly created store
            // the added records get ids counting up from 1, so they are 1 to archiveAmount.
            if (recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < archiveAmount; i++)
                {
                    recordStore.addRecord(byteBuffer, 0, byteBuffer.length);
                }

                recordStore.closeRecordStore();
            }
            else if (recordStore.getNumRecords() != archiveAmount)
            {
                // A store of the wrong size is rebuilt only on request. It is closed first because
                // an open store cannot be deleted, and deleting it discards every saved record.
                if (forceCreate)
                {
                    recordStore.closeRecordStore();

                    RecordStore.deleteRecordStore(archiveName);

                    RecordStore newRecordStore = RecordStore.openRecordStore(archiveName, true);

                    for (int i = 0; i < archiveAmount; i++)
                    {
                        newRecordStore.addRecord(byteBuffer, 0, byteBuffer.length);
                    }

                    newRecordStore.closeRecordStore();
                }
                else
                {
                    System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + archiveAmount);
                    recordStore.closeRecordStore();
                }
            }
            else
            {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            System.out.println("SetArchiveAmount Error:" + e.toString());
        }
    }

    public static void deleteArchive()
    {
        try
        {
            RecordStore.deleteRecordStore(archiveName);
        }
        catch (Exception e)
        {
            System.out.println("DeleteArchive Error:" + e.toString());
        }
    }

    public static byte getArchiveAmount()
    {
        return archiveAmount;
    }

    public static String getArchiveName()
    {
        return archiveName;
    }

    /**
     * The store is opened without creating it, so setArchiveAmount must have run first. recordId
     * must be an existing record id.
     */
    public static void writeArchiveRecord(byte[] data, byte recordId)
    {
        try
        {
            byte[] byteBuffer = null;

            ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
            DataOutputStream outputDataStream = new DataOutputStream(outputByteStream);

            // Writing byte by byte through the data stream yields the same bytes as data; a null
            // data array fails here and is only logged.
            for (int i = 0; i < data.length; i++)
            {
                outputDataStream.writeByte(data[i]);
            }

            byteBuffer = outputByteStream.toByteArray();

            outputDataStream.close();
            outputByteStream.close();

            
            RecordStore recordStore = RecordStore.openRecordStore(archiveName, false);
            // setRecord replaces the whole record, so the stored length becomes data.length.
            recordStore.setRecord(recordId, byteBuffer, 0, byteBuffer.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("SetArchiveRecordByte Error:" + e.toString() + " Index:" + recordId);
        }
    }

    /**
     * Returns the first length bytes of the record. If the record is shorter, the read throws and
     * the method returns null: for example, length 2 on an emptied record holding its one
     * placeholder byte. A negative length also returns null.
     */
    public static byte[] readArchiveRecord(byte recordId, byte length)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(archiveName, false);

            byte[] recordData = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream dataStream = new DataInputStream(byteStream);

            byte[] result = new byte[length];

            for (int index = 0; index < result.length; index++)
            {
                result[index] = dataStream.readByte();
            }

            byteStream.close();
            dataStream.close();

            return result;
        }
        catch (Exception e)
        {
            System.out.println("GetArchiveRecordByte Error:" + e.toString() + " Index:" + recordId + " Length:" + length);
        }

        return null;
    }


    public static void emptyArchiveRecord(byte recordId)
    {
        try
        {
            byte[] byteBuffer = new byte[]{-1};

            RecordStore recordStore = RecordStore.openRecordStore(archiveName, false);
            recordStore.setRecord(recordId, byteBuffer, 0, byteBuffer.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("EmptyArchiveRecord Error:" + e.toString());
        }
    }

    /**
     * If the read fails, the null result makes the write fail as well, and the target record keeps
     * its old content.
     */
    public static void copyArchiveRecord(byte sourceId, byte length, byte targetId)
    {
        writeArchiveRecord(readArchiveRecord(sourceId, length), targetId);
    }
}
