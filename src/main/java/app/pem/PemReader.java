package app.pem;

import encoding.Base64;
import encoding.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class PemReader
    extends BufferedReader
{

    /**
     * @param reader The reader containing the PEM-encoded bytes.
     */
    public PemReader(Reader reader)
    {
        super(reader);
    }


    /**
     * @return The next PEM object in the reader.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public final PemObject readPemObject()
        throws IOException
    {   
        String line;
        // read till starting of the object
        do
        {
            // Any text before the first BEGIN line is skipped and never inspected.
            line = readLine();
        }
        while ( (line != null) && (!line.startsWith("-----BEGIN ")));

        if ( line == null )
        {
            // Running out of input before any BEGIN line returns null rather than throwing.
            return null;
        }

        // extract type
        String type;
    
        {
            // 11 is the length of "-----BEGIN "; the type runs up to the first '-', so "-----BEGIN
            // CERTIFICATE-----" gives "CERTIFICATE".
            type = line.substring(11); 
            int index = type.indexOf('-'); 
            type = type.substring(0, Math.max(index, 0)); //extract type; with no '-' the guard below returns null

            if ( index <= 0 )
            {
                return null;
            }
        }

        // extract headers (optional)
        List headers = new ArrayList();

        String endMarker = "-----END ".concat(String.valueOf(type));
        StringBuffer buffer = new StringBuffer();

        // headers and content lines, until the end marker
        while ( (line = readLine()) != null )
        {
            // Any line holding a colon counts as a header wherever it appears, and this test runs
            // before the end-marker test, so base64 lines must contain no ':'.
            if ( line.indexOf(":") >= 0 ) //add name & value pair to header
            {
                int index = line.indexOf(':'); // divide name & value into seprate strings 

                String                name = line.substring(0, index); //extract name
                String                value = line.substring(index + 1).trim(); // extract value from pair

                headers.add(new Header(name, value));
                continue;
            }

            // The marker may sit anywhere in the line and is matched without its trailing dashes.
            if ( line.indexOf(endMarker) != -1 )
            {
                break;
            }

            // extract content
            buffer.append(line.trim());
        }

        if ( line == null )
        {
            // A BEGIN line without a matching END line is an error, unlike an absent BEGIN, which
            // returns null.
            throw new IOException(endMarker.concat(" not found"));
        }

        // return object

        return new PemObject(type, headers, Base64.decode(buffer.toString()));
    } 
}
