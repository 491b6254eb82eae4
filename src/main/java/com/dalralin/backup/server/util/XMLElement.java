/*
 * Builds an in-memory element tree, each node holding a name, optional text, attributes and a
 * child list, and serializes it with write, which recurses into the children. Static tables built
 * once in the class initializer map each special character to its entity and back, with one
 * compiled Pattern per key, and escapeXML, unescapeXML and createAttributeString apply them. write
 * and the escaping methods read the shared static KeyValueMap.toggle flag, and write inverts it
 * after each call when ScreenState.flag is non-zero, so output depends on the order of calls
 * across the whole process.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class XMLElement {
    public static final String APOS_ENTITY;
    public static final String APOS = "";
    public static final String QUOTE_ENTITY;
    public static final String QUOTE = "";
    public static final String GT_ENTITY;
    public static final String LT_ENTITY;
    public static final String AMP_ENTITY;
    public static final String GT = "";
    public static final String LT = "";
    public static final String AMP = "";
    /**
     * Filled in the static block and then replaced by unmodifiable views, so these four maps
     * cannot gain entries afterwards.
     */
    protected static Map ESCAPE;
    protected static Map UNESCAPE;
    protected static Map ESCAPE_PATTERN;
    protected static Map UNESCAPE_PATTERN;
    /**
     * Fixed fragments used by write and createAttributeString: [0] ends a childless element, [2]
     * and [1] go before and after raw data, [3] precedes the name in the end tag, [4] joins an
     * attribute name to a value that contains neither delimiter.
     */
    private static final String[] markupParts;
    protected String name;
    protected String data;
    protected XMLElement parent;
    protected Map attributes;
    protected List children;
    /**
     * Must not be null when data is set, because write unboxes it with booleanValue.
     */
    protected Boolean cdataContent;

    public XMLElement(String name) {
        this(name, null);
    }

    public XMLElement(String name, String data) {
        this.name = null;
        this.data = null;
        this.parent = null;
        this.attributes = new HashMap();
        this.children = new ArrayList();
        this.cdataContent = false;
        this.name = name;
        this.data = data;
    }

    /**
     * Returns null for null input. The APOS pattern is applied first; the loop then applies the
     * remaining patterns in HashMap order, skipping APOS unless toggle is set and stopping after
     * the first key when it is set.
     */
    public static String escapeXML(String text) {
        boolean toggle = KeyValueMap.toggle;
        String value = text;
        if (value == null) {
            return value;
        }
        // APOS is replaced first; the loop below skips it
        value = ((Pattern) ESCAPE_PATTERN.get(APOS)).matcher(value).replaceAll((String) ESCAPE.get(APOS));
        for (String key : (Set<String>) ESCAPE.keySet()) {
            // Comparing references works because the map keys are the very constant objects the
            // static block put in.
            if (key == APOS && !toggle) {
                continue;
            }
            Pattern pattern = (Pattern) ESCAPE_PATTERN.get(key);
            value = pattern.matcher(value).replaceAll((String) ESCAPE.get(key));
            if (toggle) {
                break;
            }
        }
        return value;
    }

    /**
     * Null input is not guarded: the first matcher call throws NullPointerException.
     */
    public static String unescapeXML(String text) {
        boolean toggle = KeyValueMap.toggle;
        String value = text;
        for (String key : (Set<String>) UNESCAPE.keySet()) {
            Pattern pattern = (Pattern) UNESCAPE_PATTERN.get(key);
            value = pattern.matcher(value).replaceAll((String) UNESCAPE.get(key));
            if (toggle) {
                break;
            }
        }
        return value;
    }

    /**
     * A null value is treated as empty. If the value contains neither delimiter it is joined
     * unescaped with markupParts[4]. Otherwise the quote is chosen only when found before the
     * first apostrophe; e.g. a quote at index 3 with no apostrophe gives 3 < -1, false, so APOS is
     * chosen. Only the chosen delimiter is replaced by its entity.
     */
    public static String createAttributeString(String name, String value) {
        String attValue = value;
        if (attValue == null) {
            attValue = "";
        }
        int firstApos = attValue.indexOf(APOS);
        int firstQuot = attValue.indexOf(QUOTE);
        if (firstApos == -1 && firstQuot == -1) {
            return name + markupParts[4] + attValue + "";
        }
        String delimiter = firstQuot != -1 && firstQuot < firstApos ? QUOTE : APOS;
        String replacement = (String) ESCAPE.get(delimiter);
        return name + "=" + delimiter + ((Pattern) ESCAPE_PATTERN.get(delimiter)).matcher(attValue).replaceAll(replacement) + delimiter;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public XMLElement getParent() {
        return this.parent;
    }

    public void setParent(XMLElement parent) {
        this.parent = parent;
    }

    public String getAttribute(String name) {
        return (String) this.attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        this.attributes.put(name, value);
    }

    public Map getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    /**
     * XMLElement does not override equals, so removal matches by identity.
     */
    public Boolean removeChild(XMLElement xmle) {
        return this.children.remove(xmle);
    }

    /**
     * The child's parent is not set here; callers relying on getParent must call setParent
     * themselves.
     */
    public void addChild(XMLElement xmle) {
        this.children.add(xmle);
    }

    public XMLElement newChild(String name) {
        return newChild(name, null);
    }

    public XMLElement newChild(String name, String text) {
        XMLElement xmle = new XMLElement(name, text);
        addChild(xmle);
        return xmle;
    }

    public void addChildren(List children) {
        this.children.addAll(children);
    }

    public Boolean removeChildren(List children) {
        return this.children.removeAll(children);
    }

    /**
     * Returns the live list, so changes made through it change this element.
     */
    public List getChildren() {
        return this.children;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    public Boolean isCdataContent() {
        return this.cdataContent;
    }

    public void setCdataContent(Boolean cdataContent) {
        this.cdataContent = cdataContent;
    }

    /**
     * Assembles attribute text, then recursively written child markup, then the data; each loop
     * stops after its first item when toggle is set.
     */
    public String write() {
        boolean toggle = KeyValueMap.toggle;
        StringBuffer attext = new StringBuffer();
        for (String attName : (Set<String>) this.attributes.keySet()) {
            String attValue = (String) this.attributes.get(attName);
            attext.append(" ").append(createAttributeString(attName, attValue));
            if (toggle) {
                break;
            }
        }

        StringBuffer kidText = new StringBuffer();
        for (XMLElement child : (List<XMLElement>) this.children) {
            kidText.append(child.write());
            if (toggle) {
                break;
            }
        }

        String infoText = null;
        if (this.data != null) {
            // With cdataContent true the data goes unescaped between two fixed markup parts;
            // otherwise escapeXML is applied.
            infoText = (this.cdataContent.booleanValue()) ? markupParts[2] + this.data + markupParts[1] : escapeXML(this.data);
        }

        StringBuffer buffer = new StringBuffer();
        // Counts as empty only with no data and no child output; attributes alone do not count.
        boolean empty = (infoText == null) && (kidText.toString().equals(""));
        if (empty) {
            buffer.append("").append(this.name).append(attext).append(markupParts[0]);
        }
        // With toggle set both the short form and the full start tag, data, children and end tag
        // are appended.
        if (!empty || toggle) {
            buffer.append("").append(this.name).append(attext).append("");
            if (infoText != null) {
                buffer.append(infoText);
            }
            buffer.append(kidText);
            buffer.append(markupParts[3]).append(this.name).append("");
        }

        String ret = buffer.toString();
        // The flag is set from the value read on entry, so whatever children set during recursion
        // is overwritten and the call leaves it inverted from its entry value.
        if (ScreenState.flag != 0) {
            KeyValueMap.toggle = !toggle;
        }
        return ret;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(String encoded) {
        // Same position-keyed XOR scheme as NativeDiskInfo but with a different key sequence;
        // interning makes equal results the same String instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The entity constants are assigned before the maps because ESCAPE.put reads them.
        LT_ENTITY = decode("");
        GT_ENTITY = decode("");
        QUOTE_ENTITY = decode("");
        AMP_ENTITY = decode("");
        APOS_ENTITY = decode("");
        markupParts = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode("")};

        ESCAPE = new HashMap();
        UNESCAPE = new HashMap();
        ESCAPE_PATTERN = new HashMap();
        UNESCAPE_PATTERN = new HashMap();
        ESCAPE.put(APOS, APOS_ENTITY);
        ESCAPE.put(QUOTE, QUOTE_ENTITY);
        ESCAPE.put(GT, GT_ENTITY);
        ESCAPE.put(LT, LT_ENTITY);
        ESCAPE.put(AMP, AMP_ENTITY);
        // Compiles each character and each entity as a regular expression rather than quoting it,
        // and stores the reverse entity-to-character pair used by unescapeXML.
        for (String key : (Set<String>) ESCAPE.keySet()) {
            ESCAPE_PATTERN.put(key, Pattern.compile(key));
            UNESCAPE.put(ESCAPE.get(key), key);
            UNESCAPE_PATTERN.put(ESCAPE.get(key), Pattern.compile((String) ESCAPE.get(key)));
        }

        // After this the original mutable maps are unreachable, so the tables stay fixed for the
        // rest of the run.
        ESCAPE = Collections.unmodifiableMap(ESCAPE);
        UNESCAPE = Collections.unmodifiableMap(UNESCAPE);
        ESCAPE_PATTERN = Collections.unmodifiableMap(ESCAPE_PATTERN);
        UNESCAPE_PATTERN = Collections.unmodifiableMap(UNESCAPE_PATTERN);
    }
}
