package app.pem;

import com.cardinalcommerce.a.ProgressDialog;

import encoding.PemObjectGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject
    implements PemObjectGenerator
{
    /**
     * Shared read-only empty list, so header-less objects all reuse one instance instead of
     * allocating their own.
     */
    public static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList());
    public String type;
    public List headers;
    public byte[] content;


    /**
     * @param type PEM object type.
     * @param headers Header objects.
     * @param content PEM object content.
     */
    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // Headers are exposed read-only; a null list throws here, and later changes to the
        // caller's list still show through.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }


    /**
     * @param type PEM object type.
     * @param content PEM object content.
     */
    public PemObject(String type, byte[] content)
    {
        this(type, EMPTY_LIST, content);
    }

    @Override
    public final PemObject asPemObject() throws ProgressDialog {
        return this;
    }
}
