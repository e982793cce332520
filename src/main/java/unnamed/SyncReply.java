package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses an incoming/outgoing SyncML message and extracts key fields.
 */
public final class SyncReply extends Property
{
	// Raw XML of the message
	public String raw = null;
	
	// Header fields
	public String sessionId = null;  // <SessionID>
	public String source = null;     // <Source><LocURI>
	public String header = null;     // <SyncHdr>
	
	// Contents of <SyncBody>, with a leading <Status> block removed
	public String body = null;
	
	// Raw status block, if any
	public String statusBlock = null;
	
	// Parsed status code, if any
	public short statusCode = -1;
	
	// Anchor/Next from <Status>, if any
	public String next = null;
	
	// Status entries indexed by name and by code
	private Hashtable byName;
	private Hashtable byCode;
	
	// Whether server requested passcode authentication
	public boolean passcodeAuth = false;
	
	// Entity reference tables for decoding
	public static final String[] numericRefs = { "#38", "#60", "#62", "#39", "#34" };
	/**
	 * These three tables are read at the same index, so their lengths and orders must match.
	 */
	public static final String[] namedRefs = { "amp", "lt", "gt", "apos", "quot" };
	public static final String[] entityChars = { "&", "<", ">", "'", "\"" };
	
	// Element names that should be entity-decoded
	public static final String[] tagNames = {
		"ProfileEntry", "Attachment", "Recipient", "DevID", "CmdRef", "LocURI",
		"Unseen", "Total", "TargetRef", "Subject", "Date", "DisplaySize", "MimeType",
		"Encoding", "VerDTD", "VerProto", "SessionID", "MsgID", "Target", "Source", "Next",
		"Type", "MailboxName", "Properties", "Page", "From", "ReplyTo", "To", "Cc", "Bcc",
		"Flag", "ContentData", "Upgrade"
	};
	
	
	/**
	 * @return true if the status code indicates a failure.
	 */
	public final boolean isFailure(short s)
	{
		// Codes not in the known table become -1 and so count as failures; 212 is known yet is
		// still a failure here.
		s = normalizeStatus(s);
		// Only 200, 205, 210 and 405 count as success. 405 passes only if
		// FilterSettings.statusCodes lists it.
		return !(s == 200 || s == 210 || s == 205 || s == 405);
	}

	
	/**
	 * @return the current status code as a short.
	 */
	public final short getStatus()
	{
		// A parse failure already leaves statusCode at -1, and -1 stays -1 here unless the table
		// holds it.
		return normalizeStatus(statusCode);
	}
	
	
	/**
	 * @return the human-readable status message for the given code.
	 */
	public static String getStatusText(short code)
	{
		boolean found = false;
		int i;
		// When no match is found the loop ends with i equal to the table length, so i may index
		// statusValues only when found is true.
		for (i = 0; i < FilterSettings.statusCodes.length; i++)
		{
			if (code == FilterSettings.statusCodes[i])
			{
				found = true;
				break;
			}
		}
		
		if (found)
		{
			// statusValues is read at the index where statusCodes matched.
			return LocaleStrings.getString(FilterSettings.statusValues[i]);
		}
		else
		{
			// String 87 is the fallback text for any code missing from the table.
			return LocaleStrings.getString(87);
		}
	}
	
	
	/**
	 * Normalizes status codes for comparison.
	 * @return the code if it is known, otherwise -1
	 */
	private static short normalizeStatus(short s)
	{
		// These pass through unchanged
		if (s == 212 || s == 200 || s == 210)
		{
			// These three need no table lookup. Every other code must appear in
			// FilterSettings.statusCodes to survive.
			return s;
		}
		
		for (int i = 0; i < FilterSettings.statusCodes.length; i++)
		{
			if (s == FilterSettings.statusCodes[i])
			{
				return s;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Splits a URL into a base and query portion.
	 * @return a two-element array: {url, query}
	 */
	public static final String[] splitUrl(String keyword, String s)
	{
		String[] data = new String[2];
		
		String url = "";
		String query = "";
		
		// With keyword "sync/" and s "x/sync/a/b?x=1", url is first "a/b?x=1" and then "a/b", and
		// query is "x=1".
		int skip = -1;
		int pos = 0;
		// An absent keyword leaves pos at -1, which indexOf treats as a start of 0, so the whole
		// string is searched for '?'.
		if ((pos = s.indexOf(keyword)) > -1)
		{
			skip = keyword.length();
			pos += skip;
			
			url = s.substring(pos);
		}
		
		int qloc = -1;
		// The '?' is searched from the end of the keyword on, so one before the keyword is not
		// taken for the query.
		if ((qloc = s.indexOf("?", pos)) > -1)
		{
			query = s.substring(qloc + 1);
			
			// With the example above, url becomes "a/b" and query "x=1". If the keyword is absent,
			// url stays "" and only the query is filled.
			if (!StringUtil.isEmpty(url))
			{
				// Strip query portion from URL
				url = s.substring(pos, qloc);
			}
		}
		
		data[0] = url;
		data[1] = query;
		return data;
	}
	
	
	/**
	 * Collects the values of all occurrences of an element, together with
	 * the value of one of their attributes.
	 * @param text
	 *            the text being searched
	 * @param element
	 *            the element name
	 * @param attrName
	 *            the attribute whose values are collected into attrValues
	 */
	public static final void collectTags(MailboxController.Cursor cursor, String text, Vector values,
	        Vector attrValues, String element, String attrName)
	{
		// Each call continues from cursor.pos, which getElement advances past the matched
		// element. The loop stops at the first match with no attribute value, so an element that
		// lacks the attribute also ends the collection.
		while (true)
		{
			String[] attrValue = new String[1];
			// The text argument is the text and element is the element name, matching how
			// getElement takes them.
			String val = getElement(text, element, new String[]
			{
				attrName
			}, attrValue, cursor, cursor.pos, false);
			if (StringUtil.isEmpty(attrValue[0]))
			{
				break;
			}
			
			values.addElement(val);
			attrValues.addElement(new String(attrValue[0]));
		}
	}
	
	
	/**
	 * Search for a SyncML value.
	 */
	public static final String getElement(String s, String element)
	{
		return getElement(s, element, null, null, null, -1, false);
	}
	
	
	/**
	 * Search for a SyncML value and the values of the given attributes.
	 */
	public static final String getElement(String s, String element, String[] attrNames,
	        String[] attrValues)
	{
		return getElement(s, element, attrNames, attrValues, null, -1, false);
	}
	
	
	/**
	 * Finds the value of an element and, if attribute names are given, the
	 * values of those attributes in its open tag.
	 * 
	 * With a cursor, the search starts at the given offset and the cursor
	 * receives the element value and the offset after its close tag. With
	 * checkExists set, "checkOK" is returned for a closed element instead of
	 * its value.
	 */
	public static final String getElement(String s, String el, String[] attrNames,
	        String[] attrValues, MailboxController.Cursor cursor, int off, boolean checkExists)
	{
		// Empty input gives "" and leaves attrValues and the cursor untouched.
		if (StringUtil.isEmpty(s) || StringUtil.isEmpty(el))
		{
			return "";
		}
		
		boolean skipAttrs = false;
		
		if (attrNames == null)
		{
			skipAttrs = true;
		}
		
		// If attrNames is null but attrValues is not, this dereferences null. Callers pass both or
		// neither.
		if (attrValues == null || attrValues.length != attrNames.length)
		{
			skipAttrs = true;
		}
		
		if (attrValues != null)
		{
			// Reset attribute values to empty string
			for (int i = 0; i < attrValues.length; i++)
			{
				// This runs even when the counts differ, so attrValues always comes back all "" in
				// that case.
				attrValues[i] = "";
			}
		}
		
		// Test for open tag
		int p0 = 0;
		int p2 = 0;
		String val = "";
		
		if (cursor != null && off > -1)
		{
			// An offset is honoured only together with a cursor. Without one, the search always
			// starts at index 0.
			p0 = s.indexOf("<" + el, off);
		}
		else
		{
			p0 = s.indexOf("<" + el);
		}
			
		// "<" + el also matches longer names that start with el, e.g. "<Source" matches
		// "<SourceRef".
		if (p0 == -1)
		{
			// No open tag found
			if (cursor != null)
			{
				cursor.value = "";
				// attrValues were already reset to "", so a miss also ends the loop in
				// collectTags.
				cursor.pos = off;
			}

			return "";
		}
		
		boolean empty = false;
		
		if (cursor != null)
		{
			// Tag found; find value between open/close tag
			int p1 = 0;
			// If the open tag has no '>', p1 becomes 0, and the p2 < p1 checks below are what stop
			// the read.
			p1 = s.indexOf(">", p0) + 1;
			p2 = 0;
			
			// A second open tag is recognised only when written as "<el " with attributes. A bare
			// "<el>" before the close tag is not caught.
			int cp0 = s.indexOf("<" + el + " ", p1);
			// Only the exact close tag "</el>" is found; one with a space before '>' is not.
			if ((p2 = s.indexOf("</" + el + ">", p1)) > -1)
			{
				if (cp0 > -1 && cp0 < p2)
				{
					// Another open tag comes before the close tag
					p2 = -1;
				}
			}
			
			// On a missing close tag the cursor moves just past the open tag, so the next search
			// goes forward and does not repeat.
			if (p2 > -1)
			{
				// Found an open and close tag pair
				int p3 = s.indexOf(">", p2) + 1;
				
				if (p2 < p1)
				{
					return "";
				}
				
				// Element value found
				cursor.value = s.substring(p1, p2);
				// p3 is just past the close tag's '>', where the next search starts.
				cursor.pos = p3;
			}
			else
			{
				// No matching close tag; treat as an empty element
				empty = true;
				cursor.value = "";
				cursor.pos = p1;
			}
			
			// cursor.value keeps the raw text; only the returned value is entity-decoded.
			val = decodeEntities(el, cursor.value);
		}
		else
		{
			// No cursor specified
			int p1 = 0;
			p1 = s.indexOf(">", p0) + 1;
			p2 = 0;
			
			// Without a cursor the first close tag is taken with no nesting check, so nested
			// same-name elements return a truncated inner span.
			if ((p2 = s.indexOf("</" + el + ">", p1)) > -1)
			{
				if (p2 < p1)
				{
					return "";
				}
				
				if (!checkExists)
				{
					// Get the tag value
					val = decodeEntities(el, s.substring(p1, p2));
				}
				else
				{
					// In exists mode the value is never decoded; only the presence of a close tag
					// is reported.
					val = "checkOK";
				}
			}
			else
			{
				empty = true;
				val = "";
			}
		}
		
		if (!skipAttrs)
		{
			// Find attributes within the open tag
			int t0 = 0;
			
			String term = ">";
			// An element with no close tag is assumed to be self-closing, so its attributes end at
			// "/>" and not at ">".
			if (empty)
			{
				term = "/>";
			}
			
			// If the terminator is not found, "" is returned and attrValues stay all "".
			if ((t0 = s.indexOf(term, p0)) == -1)
			{
				return "";
			}
			
			int oLen = ("<" + el).length();
			// For <Item id="7">, atts is ` id="7"`.
			String atts = s.substring(p0 + oLen, t0);
			
			for (int i = 0; i < attrNames.length; i++)
			{
				int a0 = 0;
				// A plain substring match: "id=" also matches inside "msgid=". The first
				// occurrence wins.
				if ((a0 = atts.indexOf(attrNames[i] + "=")) == -1)
				{
					// Attribute not found
					attrValues[i] = "";
					continue;
				}
				
				a0 += (attrNames[i] + "=").length();
				String attVal = atts.substring(a0);
				int a1 = 0;
				String sVal = "";
				
				// The quote that comes first opens the value, a double or a single one.
				int single = attVal.indexOf("'");
				if ((a1 = attVal.indexOf("\"")) > -1 && (single == -1 || a1 < single))
				{
					// Quoted value
					attVal = attVal.substring(a1 + 1);
					// If the closing quote is missing, indexOf gives -1 and substring throws.
					sVal = attVal.substring(0, attVal.indexOf("\""));
				}
				else if ((a1 = attVal.indexOf("'")) > -1)
				{
					// Quoted value
					attVal = attVal.substring(a1 + 1);
					sVal = attVal.substring(0, attVal.indexOf("'"));
				}
				else
				{
					// No quoted value
					attrValues[i] = "";
					continue;
				}
				
				// An empty tag name makes decodeEntities always decode attribute values.
				attrValues[i] = decodeEntities("", sVal);
			}
		}
		
		return val;
	}
	
	
	/**
	 * Replaces entities with actual characters.
	 * 
	 */
	private static final String decodeEntities(String tag, String val)
	{
		if (StringUtil.isEmpty(val))
		{
			return "";
		}
		
		boolean rep = false;
		// An empty tag name means attribute text, which is always decoded. Otherwise only elements
		// listed in tagNames are decoded.
		if (StringUtil.isEmpty(tag))
		{
			rep = true;
		}
		else
		{
			for (int i = 0; i < tagNames.length; i++)
			{
				if (tagNames[i].equals(tag))
				{
					rep = true;
					break;
				}
			}
		}
		
		if (!rep)
		{
			// Don't replace entities for this tag
			return val;
		}
		
		StringBuffer sb = new StringBuffer(val);
		int strOff = 0;
		// For example, "a&lt;b&amp;c" decodes to "a<b&c".
		int amp = val.indexOf('&');
		int scol = -1;
		
		if (amp > -1)
		{
			scol = val.indexOf(';', amp);
		}
		
		// Positions are read from the original val while edits go into sb. strOff tracks how much
		// shorter sb has become so far.
		while (amp > -1 && scol > -1)
		{
			// Find all entities
			String ent = val.substring(amp, scol);
			int[] rv = findEntity(val, amp + 1, scol);
			
			if (rv[0] > -1 && rv[1] > 0)
			{
				// Replace the entity with its character
				sb.delete(amp - strOff, amp - strOff + rv[1] + 2);
				sb.insert(amp - strOff, entityChars[rv[0]]);
				
				// The buffer lost rv[1] + 2 characters and gained one, a net rv[1] + 1, so 3 for
				// "&lt;".
				strOff += rv[1] + 1;
			}
			else
			{
				// Attempt to decode a unicode character, "&#0000"
				int eNum = ent.length();
				char repChar = '?';
				if (ent.indexOf("&#") == 0)
				{
					try
					{
						// A number that does not parse leaves '?' as the replacement. Unknown
						// named entities such as "&nbsp;" are left unchanged.
						repChar = (char) (ent.indexOf("&#x") == 0 ? Integer.parseInt(ent.substring(3), 16) : Integer.parseInt(ent.substring(2)));
					}
					catch (Exception e)
					{
					}
					
					// Removes eNum characters plus the ';' and puts one character in their place,
					// so "&#65;" becomes 'A' and strOff grows by 4.
					sb.delete(amp - strOff, amp - strOff + eNum + 1);
					sb.insert(amp - strOff, repChar);
					strOff += eNum;
				}
			}
			
			// The next search starts at the previous ';', so an '&' inside an entity that was not
			// replaced is still found.
			if ((amp = val.indexOf('&', scol)) > -1)
			{
				scol = val.indexOf(';', amp);
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Searches a block of text for an entity.
	 * @return the index in {numericRefs,namedRefs}, and the length of the
	 *         matched reference.
	 */
	private static final int[] findEntity(String s, int p1, int p2)
	{
		if (StringUtil.isEmpty(s))
		{
			return new int[]
			{
			        -1, -1
			};
		}
		
		// p2 must be below the string length, which holds for the ';' index passed by
		// decodeEntities. An empty name (p2 == p1) gives no match.
		if (p1 >= s.length() || p2 >= s.length() || p2 <= p1)
		{
			return new int[]
			{
			        -1, -1
			};
		}
		
		String sub = s.substring(p1, p2);
		// "&#38;" matches numericRefs here, so only other numbers reach the parse in
		// decodeEntities.
		for (int i = 0; i < numericRefs.length; i++)
		{
			// Numeric and named tables share an index, so both "#38" and "amp" map to
			// entityChars[0], "&".
			if (numericRefs[i].equals(s.substring(p1, p2)))
			{
				return new int[]
				{
				        i, numericRefs[i].length()
				};
			}
			else if (namedRefs[i].equals(s.substring(p1, p2)))
			{
				return new int[]
				{
				        i, namedRefs[i].length()
				};
			}
		}
		
		return new int[]
		{
		        -1, -1
		};
	}
	
	
	/**
	 * Finds the next open and close tags.
	 * 
	 * @return true if an open/close pair are found, otherwise false.
	 */
	public static final boolean findElement(String s, int off, String el, MailboxController.Cursor cursor)
	{
		// Test for open tag
		int p0 = 0;
		// Unlike getElement, the offset is always used, and a missing close tag leaves the cursor
		// unchanged.
		if ((p0 = s.indexOf("<" + el, off)) == -1)
		{
			// No open tag found
			cursor.value = "";
			cursor.pos = off;
			
			return false;
		}
		
		// Tag found; find value between open/close tag
		int p1 = 0;
		p1 = s.indexOf(">", p0) + 1;
		int p2 = 0;
		
		if ((p2 = s.indexOf("</" + el + ">", p1)) == -1)
		{
			// No close tag
			return false;
		}
				
		int p3 = s.indexOf(">", p2) + 1;
		
		if (p2 < p1)
		{
			return false;
		}
		
		cursor.value = s.substring(p1, p2);
		// cursor.pos moves past the close tag only when a full pair is found.
		cursor.pos = p3;
		return true;
	}
	
	
	/**
	 * Parses the message into header, body, and status fields.
	 */
	public SyncReply(String s, SyncMessage[] messages)
	{
		// messages must hold at least one entry, each with an item 0; messages[0] alone decides
		// how source is read.
		raw = s;
		
		// Read sync header info
		header = getElement(s, "SyncHdr");
		String verDtd = getElement(header, "VerDTD");
		String verProto = getElement(header, "VerProto");

		sessionId = getElement(header, "SessionID");
		String msgId = getElement(header, "MsgID");
	
		// Extract addressing based on message type
		if (messages[0].type != 16)
		{
			// Use the Target/Source URIs from the header
			String target = getElement(header, "Target");
			target = getLocUri(target);
			// If the header has no Source, source is "", not null.
			source = getElement(header, "Source");
			source = getLocUri(source);
		}
		else
		{
			// Type 16 messages take their source from the current account name and not from the
			// header.
			source = "/email/" + AccountStore.getAccountName(AccountStore.currentIndex(), false);
		}
		
		// Read sync body info
		body = getElement(s, "SyncBody");
		String statusBlock = "";
		
		// Check for a status result block
		MailboxController.Cursor cursor = new MailboxController.Cursor();
		// A Status found here moves cursor.pos past its close tag, which is where body is cut
		// below.
		if (SyncReply.findElement(body, cursor.pos, "Status", cursor))
		{
			// Only a Status that comes first is taken. The body is cut to the text after its close
			// tag, so anything before the Status is dropped too.
			this.statusBlock = statusBlock = cursor.value;
			
			// Remove the status from the body content
			body = body.substring(cursor.pos, body.length());
		}
		
		// Read status info, if any
		if (StringUtil.isEmpty(statusBlock))
		{
			// OK implied
			statusCode = 200;
		}
		else
		{
			// Extract status settings
			try
			{
				// The cast keeps the low 16 bits, so a Data value of 70000 becomes 4464.
				statusCode = (short) Integer.parseInt(getElement(statusBlock, "Data"));
			}
			catch (NumberFormatException e)
			{
				// A Data value that is missing or not numeric gives -1, which isFailure treats as
				// failure.
				statusCode = -1;
			}

			String anchor = "";
			if (!StringUtil.isEmpty((anchor = getElement(statusBlock, "Anchor"))))
			{
				// next stays null when the Status has no Anchor.
				next = getElement(anchor, "Next");
			}
			
			String chal = "";
			if (!StringUtil.isEmpty((chal = getElement(statusBlock, "Chal"))))
			{
				// Passcode authentication is set only by this exact Chal Type string.
				passcodeAuth = ("ozmail:auth-passcode".equals(getElement(chal, "Type")));
			}
		}
		
		// Index the first status entry of each message by name and code
		byName = new Hashtable(messages.length);
		// byName is keyed on the entry text, which getCmdId returns and setCode looks up; byCode
		// is keyed on the entry code.
		byCode = new Hashtable(messages.length);
		
		for (int m = 0; m < messages.length; m++)
		{
			SyncMessage msg = messages[m];
			// Only item 0 of each message is indexed. A message with no items, or one whose first
			// item is not a FilterSettings.Entry, throws here.
			FilterSettings.Entry ent = msg.getItem(0);
			
			byName.put(ent.text, ent);
			// If several entries share a name or a code, the later message replaces the earlier
			// one in that table.
			byCode.put(new Short(ent.code), ent);
		}
	}
	
	
	/**
	 * @return the value of the status entry of the given type, or -1.
	 */
	public final short getCode(short type)
	{
		// Returns the entry's value, which setCode may have changed since parsing.
		FilterSettings.Entry stat = (FilterSettings.Entry) byCode.get(new Short(type));
		if (stat == null)
		{
			return -1;
		}
		
		return stat.value;
	}
	
	
	/**
	 * @return the command id of the request of the given type.
	 */
	public final String getCmdId(short type)
	{
		// An unknown type gives "", not null.
		FilterSettings.Entry stat = (FilterSettings.Entry) byCode.get(new Short(type));
		if (stat == null)
		{
			return "";
		}
		
		return stat.text;
	}
	
	
	/**
	 * Modifies the status item value for the specified item name
	 */
	public final void setCode(String cmdId, short code)
	{
		if (StringUtil.isEmpty(cmdId))
		{
			return;
		}
		
		// Update settings
		FilterSettings.Entry stat = (FilterSettings.Entry) byName.get(cmdId);
		if (stat == null)
		{
			// No status item available
			return;
		}
		
		// The entry object is shared with both tables and with its message, so getCode by code
		// sees this change too.
		stat.value = code;
	}
	
	
	/**
	 * @return the local URI value within tag data.
	 */
	private static String getLocUri(String tag)
	{
		// getElement gives "" for empty input, so a missing Target or Source yields "" here.
		return getElement(tag, "LocURI");
	}
}
