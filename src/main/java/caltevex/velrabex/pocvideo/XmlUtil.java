/*
 * Builds a fresh XStream per call that is limited to a small set of types, registers the entity's
 * annotations and converts the XML text into an instance of clazz.
 */
package caltevex.velrabex.pocvideo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

/**
 * Maps a camera's XML reply onto an entity of pocvideo.entity by the entity's XStream
 * annotations. Only the entity types, strings, primitives and collections may be created, and
 * elements the entity does not name are skipped.
 */
public class XmlUtil {

    @SuppressWarnings("unchecked")
    public static <T> T parseFromXml(Class<T> clazz, String xml) {
        XStream xStream = new XStream();
        // Permissions start from none and open only null, primitives, String, any Collection and
        // every type in the entity's package and its subpackages, so any other class named by the
        // XML makes fromXML throw.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypes(new Class[]{String.class});
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[]{clazz.getPackage().getName() + ".**"});
        // Annotations must be processed before parsing so the root alias, e.g. Codec, maps to
        // clazz; the cast is unchecked and fails at the caller if the root maps to another type.
        xStream.processAnnotations(clazz);
        xStream.ignoreUnknownElements();
        return (T) xStream.fromXML(xml);
    }
}
