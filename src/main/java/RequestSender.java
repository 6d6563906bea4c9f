/*
 * Turns a RequestData into an encrypted binary packet, queues it as an HTTP request and feeds the
 * server's reply back to a ResponseHandler. sendRequest gathers the parameters, frames them with
 * buildPacket and encodeHashtable, and enqueues an HttpRequest that names this object as its
 * callback. When a request has response bytes, send decodes them into one Hashtable per parsed
 * element for the listener, while onResponse passes the request's error to the listener instead.
 * The HttpQueue owned here is paused, resumed and reset through this class.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

public final class RequestSender implements RequestCallback {

    private ResponseHandler listener;
    private GameContext context;
    private HttpQueue connection;

    public RequestSender(GameContext context, ResponseHandler listener) {
        this.listener = listener;
        this.context = context;
        connection = new HttpQueue(context);
    }
    public final void reset() {
        connection.reset();
    }

    /**
     * Without response bytes nothing happens; otherwise the same parsed array goes to
     * handleResults and then to dispatchResults.
     */
    public final void send(HttpRequest request) {
        byte[] responseData = request.getResponseData();
        if (responseData == null) {
            return;
        }
        Hashtable[] results = parseHashtables(responseData);
        listener.handleResults(results);
        listener.dispatchResults(results);
    }

    public final void onResponse(HttpRequest request) {
        listener.handleError(request.getError());
    }

    /**
     * Each element's Hashtable maps "type" to the element name plus one key per field. On any
     * exception the trace is printed and whatever was built is returned, which is null if the
     * failure came before the array was created.
     */
    private static Hashtable[] parseHashtables(byte[] data) {
        String str;
        Hashtable[] results = null;
        try {
            str = new String(data, "UTF-8");
            ResponseParser parser;
            (parser = new ResponseParser()).parse(str);
            results = new Hashtable[parser.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = new Hashtable<Object,Object>(10);
                ResponseElement element;
                Hashtable<Object, Object> hashtable = results[i];
                String name = (element = parser.get(i)).name;
                String key = "type";
                hashtable.put(key, name);
                for (int j = 0; j < element.entries.size(); j++) {
                    ResponseField field;
                    field = (element.entries.size() == 0) ? null : (ResponseField) element.entries.elementAt(j);
                    hashtable = results[i];
                    String paramName = field.getName();
                    Object paramVal = field.getValue();
                    hashtable.put(paramName, paramVal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return results;
    }


    /**
     * The screen record, the pause while the listener's state is 1 and the started notice all
     * happen before the path is checked.
     */
    public final void sendRequest(RequestData r, Parameter[] paramsToSend) {
        GameScreen screen = this.context.getScreen();
        screen.currentRequest = r;
        if (listener.state == 1) {
            connection.pause();
        }
        listener.onRequestStarted();
        if (!r.path.equals("")) {
            final String url = r.path;
            final String prefix = "http";
            // absolute URLs are handed to the platform instead of the game server
            if (url.startsWith(prefix)) {
                try {
                    // Nothing is queued for such paths; the method returns after the platform call
                    // whether or not it succeeded.
                    this.context.midlet.platformRequest(r.path);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        byte[] data = null;
        try {
            // The request's own table is created on first use and kept on r. Stored values for
            // paramNames go in first and paramsToSend after, so a Parameter with the same name
            // replaces the stored value.
            if (r.params == null) {
                r.params = new Hashtable<Object,Object>();
            }
            if (r.paramNames != null) {
                for (int i = 0; i < r.paramNames.length; ++i) {
                    r.params.put(r.paramNames[i], ResponseHandler.readValue(context.storage, r.paramNames[i]));
                }
            }
            if (paramsToSend != null) {
                for (int i = 0; i < paramsToSend.length; ++i) {
                    r.params.put(paramsToSend[i].getName(), paramsToSend[i].getValue());
                }
            }

            if (false) throw new UnsupportedEncodingException();
            data = buildPacket(r);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String path = r.path;
        // A null or blank path becomes "main", appended to the base URL.
        if (path == null || path.trim().length() == 0) {
            path = "main";
        }
        HttpRequest request;
        // A channelId of 888888 selects alternateBaseUrl instead of baseUrl.
        if (context.channelId == 888888) {
            request = new HttpRequest(HttpRequest.alternateBaseUrl + path, data, this);
        } else {
            request = new HttpRequest(HttpRequest.baseUrl + path, data, this);
        }

        String method;
        // If no packet could be built, data stays null and the request goes out as GET instead of
        // POST.
        if (data == null) {
            method = "GET";
        } else {
            method = "POST";
        }
        request.setMethod(method);
        connection.enqueue(request);
    }

    public final void pause() {
        connection.pause();
    }

    public final void resume() {
        connection.resume();
    }


/**
 * Returns null when there is no request or its params cannot be encoded.
 */
private byte[] buildPacket(RequestData requestData)
    {
      if(requestData == null)
        return null;
      byte body[] = encodeHashtable(requestData.params);
      if(body == null)
        return null;
	  String name = context.accountName;
      // encode the account name as UTF-8
      byte nameBytes[] = name != null ? new byte[name.length() << 2] : null;

	  // The buffer holds 4 bytes per char, more than the at most 3 a char produces here; pos ends
	  // as the encoded length, and 'é' (233) becomes 0xC3 0xA9.
	  int pos = 0;
      for(int index = 0; name != null && index < name.length(); index++) {
		  char ch;
          if((ch = name.charAt(index)) < 128)
          {
              nameBytes[pos++] = (byte)ch;
              continue;
          }
          if(ch < '\u0800')
          {
              nameBytes[pos++] = (byte)(0xc0 | ch >> 6 & 0x1f);
              nameBytes[pos++] = (byte)(0x80 | ch & 0x3f);
              continue;
          }
          if(ch < 65536)
          {
              nameBytes[pos++] = (byte)(0xe0 | ch >> 12 & 0xf);
              nameBytes[pos++] = (byte)(0x80 | ch >> 6 & 0x3f);
              nameBytes[pos++] = (byte)(0x80 | ch & 0x3f);
              continue;
          }
          if(ch < 2097152)
          {
              nameBytes[pos++] = (byte)(240 | ch >> 18 & 7);
              nameBytes[pos++] = (byte)(0x80 | ch >> 12 & 0x3f);
              nameBytes[pos++] = (byte)(0x80 | ch >> 6 & 0x3f);
              nameBytes[pos++] = (byte)(0x80 | ch & 0x3f);
          }
      }

		// Keeps only the used part of the buffer; a null name gives an empty array, so nameLength
		// is 0.
		byte[] bytes = new byte[pos];
		for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = nameBytes[i];
		}

      	nameBytes = bytes;
      // At most the first 32 encoded bytes of the name are sent, counted in bytes rather than
      // characters.
      int nameLength = nameBytes.length > 32 ? 32 : nameBytes.length;
      String uuid;
      byte uuidBytes[];
      // The uuid comes from storage under "_uuid" and is empty when that key is missing.
      if(context.storage.containsKey("_uuid"))
          uuid = (String)context.storage.get("_uuid");
      else
          uuid = "";
	  uuidBytes = new byte[0];
	  try {
	  	uuidBytes = uuid.getBytes("UTF-8");
	  } catch(Exception e) {
		try {
			uuidBytes = uuid.getBytes("UTF-8");
		} catch(Exception retryError) {
			retryError.printStackTrace();
		}
		e.printStackTrace();
	  }

      // packet: 0x02, header, account name, uuid, reserved, version, body, 0x03
      int total = 25 + nameLength + 2 + uuidBytes.length + 4 + 2 + body.length + 1;

      // The fixed 25 bytes are the start byte, the 4-byte total, the 2-byte value 100, four 4-byte
      // values and the name length; a 2-byte name, empty uuid and 2-byte body give
      // 25+2+2+0+4+2+2+1 = 38.
      byte packet[] = new byte[total];
      int i = 0;
      packet[i++] = 2;
      writeLong(packet, i, total);
      i += 4;
      writeShort(packet, i, (short)100);
      i += 2;
      writeLong(packet, i, 4L);
      i += 4;
      writeLong(packet, i, context.channelId);
      i += 4;
      writeLong(packet, i, context.productId);
      i += 4;
      writeLong(packet, i, context.clientVersion);
      i += 4;
      writeShort(packet, i, (short)nameLength);
      i += 2;
      System.arraycopy(nameBytes, 0, packet, i, nameLength);
      i += nameLength;
      writeShort(packet, i, (short)uuidBytes.length);
      i += 2;
      System.arraycopy(uuidBytes, 0, packet, i, uuidBytes.length);
      i += uuidBytes.length;
      writeLong(packet, i, 0L);
      i += 4;
      writeShort(packet, i, requestData.version);
      i += 2;
      System.arraycopy(body, 0, packet, i, body.length);
      i += body.length;
      packet[i++] = 3;
      if(total != i)
      {
        return null;
      }
      // The whole framed packet, including its leading total length, goes through PacketCipher,
      // and that result is what sendRequest queues.
      PacketCipher cipher = new PacketCipher();
      return cipher.encrypt(packet, "REPLACE_WITH_KEY".getBytes());
    }



    /**
     * Writes the low 32 bits big-endian, most significant byte first, so 38 becomes 00 00 00 26.
     */
    private static void writeLong(final byte[] array, final int offset, final long value) {
        array[offset] = (byte)(value >> 24 & 0xFFL);
        array[offset + 1] = (byte)(value >> 16 & 0xFFL);
        array[offset + 2] = (byte)(value >> 8 & 0xFFL);
        array[offset + 3] = (byte)(value & 0xFFL);
    }

    /**
     * Writes the short big-endian, high byte first.
     */
    private static void writeShort(final byte[] array, final int offset, final short value) {
        array[offset] = (byte)(value >> 8);
        array[offset + 1] = (byte)value;
    }



    /**
     * Only the low byte is masked, so the high byte carries the sign: {0x01, 0xFF} gives 511 and
     * {0xFF, 0x00} gives -256.
     */
    public static short readShort(final byte[] array, final int offset) {
        return (short)(array[offset] << 8 | array[offset + 1] & 0xFF);
    }


    /**
     * Encodes the table as an entry count followed by length-prefixed UTF-8 keys and values.
     */
    public static byte[] encodeHashtable(final Hashtable hashtable) {
        // A null table gives null, which makes buildPacket return null as well.
        if (hashtable == null) {
            return null;
        }
        ByteArrayOutputStream newBuf;
        newBuf = new ByteArrayOutputStream();
        final int size = hashtable.size();
        try {
            final Enumeration keys = hashtable.keys();
            final byte[] countBytes = new byte[2];
            // After the 2-byte count, each entry is a 1-byte key length, key bytes, 2-byte value
            // length and value bytes, in Enumeration order; {"a": "bc"} encodes as 00 01 01 61 00
            // 02 62 63.
            writeShort(countBytes, 0, (short)size);
            newBuf.write(countBytes);
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                final byte[] keyBytes = key.getBytes("UTF-8");
                int entryLength = 1;
                entryLength += keyBytes.length;
                // Keys and values must be Strings; any other type fails the cast, and the catch
                // returns null.
                final byte[] entry = new byte[entryLength += 2 + ((String) hashtable.get(key)).getBytes("UTF-8").length];
                byte keyLength = (byte)keyBytes.length;
                entry[0] = keyLength;
                System.arraycopy(keyBytes, 0, entry, 1, keyBytes.length);
                int offset = 1 + keyBytes.length;
                final short valueLength = (short)((String) hashtable.get(key)).getBytes("UTF-8").length;
                writeShort(entry, offset, valueLength);
                final byte[] valueBytes = ((String) hashtable.get(key)).getBytes("UTF-8");
                System.arraycopy(valueBytes, 0, entry, offset + 2, valueBytes.length);
                newBuf.write(entry);
            }
            return newBuf.toByteArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
