/*
 * Builds FyuseData instances in three ways: from a descriptor, from an existing instance at
 * another resolution, or from a stream that holds a serialized descriptor. The stream path reads
 * the descriptor bytes, decodes them with Key.CHARSET and parses the text as JSON into a
 * Descriptor. It then goes through the same constructor as the descriptor path.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.Descriptor;
import com.beltevik.sdk.viewer.internal.DescriptorBuilder;
import com.beltevik.sdk.viewer.internal.descriptor.DescriptorReader;

import java.io.InputStream;

import org.json.JSONObject;

import com.beltevik.sdk.viewer.internal.load.Key;

import proguard.KeepName;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@KeepName
public class FyuseDataFactory {

    private final DescriptorReader descriptorReader = new DescriptorReader();

    public FyuseData createFromDescriptor(Descriptor descriptor, boolean highRes, FyuseData.OnDataClearedListener listener) {
        return new FyuseData(descriptor, highRes, listener);
    }

    /**
     * Delegates to createFrom, which also cuts the source's own link to an older instance.
     */
    public FyuseData createFromData(FyuseData dataSource, boolean highRes, FyuseData.OnDataClearedListener listener) {
        return FyuseData.createFrom(dataSource, highRes, listener);
    }

    public FyuseData createFromStream(InputStream is, boolean highRes, FyuseData.OnDataClearedListener listener) throws Exception {
        // A null stream yields null rather than an instance; read and JSON errors propagate to the
        // caller.
        if (is != null) {
            byte[] descriptorByte = descriptorReader.read(is);
            Descriptor descriptor = DescriptorBuilder.parse(new JSONObject(new String(descriptorByte, Key.CHARSET)));
            return createFromDescriptor(descriptor, highRes, listener);
        }
        return null;
    }
}
