/*
 * Holds an algorithm value and a parameters value, and converts between this pair and a
 * two-element sequence. The sequence constructor reads the two elements in the same order that
 * toAsn1 writes them. getInstance turns arbitrary objects into a pair, returning existing pairs as
 * they are.
 */
package asn1;

import com.cardinalcommerce.a.getProcessorTransactionId;
import com.cardinalcommerce.a.isEnableLogging;
import com.cardinalcommerce.a.m1_2;

import crypto.Asn1Decoder;
import crypto.Asn1Object;
import crypto.Insets;
import crypto.ParameterStream;
import crypto.ParameterValue;

import java.io.IOException;
import java.util.Enumeration;

public class AlgorithmPair
    extends Asn1Object
{
    public Insets algorithm;
    public ParameterValue parameters;

    public  AlgorithmPair(
        Insets algorithm,
        ParameterStream parameters) throws IOException
    {
        this.parameters = new ParameterValue(parameters);
        this.algorithm = algorithm;
    }

    public AlgorithmPair(
        Insets algorithm, byte[] parameters)
    {
        this.parameters = new ParameterValue(parameters);
        this.algorithm = algorithm;
    }

    public  AlgorithmPair(
        isEnableLogging seq)
    {
        // Any p() other than 2 is rejected with IllegalArgumentException before anything is read.
        if (seq.p() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: "
                + seq.p());
        }

        Enumeration e = seq.w();

        Object obj = e.nextElement();

        // An Insets element is kept as it is and any other non-null element is wrapped; a null
        // first element leaves algorithm null.
        if (obj instanceof Insets)
        {
            this.algorithm = (Insets)obj;
        }
        else if (obj != null)
        {
            this.algorithm = new Insets(isEnableLogging.s(obj));
        }

        this.parameters = ParameterValue.getInstance(e.nextElement());
    }

    /**
     * Null input yields null; anything that is not already an AlgorithmPair goes through
     * isEnableLogging.s and the sequence constructor.
     */
    public static AlgorithmPair getInstance(
        Object obj)
    {
        if (obj instanceof AlgorithmPair)
        {
            return (AlgorithmPair)obj;
        }
        else if (obj != null)
        {
            return new AlgorithmPair(isEnableLogging.s(obj));
        }

        return null;
    }

    @Override
    public final Asn1Decoder toAsn1()
    {
        // Algorithm goes in first and parameters second, matching the read order of the sequence
        // constructor.
        m1_2 v = new m1_2();
        v.a.addElement(algorithm);
        v.a.addElement(parameters);

        return new getProcessorTransactionId(v);
    }
}
