package porting;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class Model {
    /**
     * Reads the next record from the given RecordEnumeration. Returns an
     * InputStream from which that record may be read.
     * @param records Used to read the record data.
     * @return The InputStream, or null if the RecordEnumeration has no more
     * records.
     */
    public static final InputStream readFirstRecord(RecordEnumeration records) throws RecordStoreException {
        // Each call consumes one record, so repeated calls walk the enumeration in its own order
        // until null signals the end.
        if (records.hasNextElement()) {
            byte[] data = records.nextRecord();
            return new ByteArrayInputStream(data) ;
        }
        return null;
    }
}
