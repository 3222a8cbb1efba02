/*
 * Parses a patch manifest XML text into a PatchManifest, taking version and hash algorithm from
 * the root and one entry per file element. Every parse or number failure comes out as an
 * IOException, so callers handle one exception type.
 */
package com.alvito.launcher.util;

import com.alvito.launcher.model.PatchFileEntry;
import com.alvito.launcher.model.PatchManifest;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the patch manifest:
 * {@code <manifest version="42" hashAlgo="xxh3"><file path="…" hash="…" size="…"/></manifest>}.
 */
public final class XmlUtil {

    private XmlUtil() {}

    /**
     * Each file's download URL is {@code baseUrl + path}.
     *
     * @throws IOException when the text is not a manifest
     */
    public static PatchManifest parseManifest(String xml, String baseUrl) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
            // Well-formed XML with another root, such as an HTML page, is rejected here instead of
            // yielding an empty manifest.
            if (!"manifest".equals(root.getTagName())) {
                throw new IOException("Not a manifest: <" + root.getTagName() + ">");
            }
            PatchManifest manifest = new PatchManifest();
            manifest.setVersion(root.getAttribute("version"));
            manifest.setHashAlgo(root.getAttribute("hashAlgo"));
            // getElementsByTagName matches file elements at any depth below the root, not only
            // direct children.
            NodeList files = root.getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                Element file = (Element) files.item(i);
                String path = file.getAttribute("path");
                String size = file.getAttribute("size");
                manifest.getFiles().add(new PatchFileEntry(path, file.getAttribute("hash"),
                        size.isEmpty() ? 0 : Long.parseLong(size), baseUrl + path));
            }
            return manifest;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid manifest: " + e.getMessage(), e);
        }
    }
}
