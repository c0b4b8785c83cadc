/*
 * Turns a Serializable object into a text string and back: serialize writes it with Java
 * serialization, maps the bytes to chars through ISO-8859-1 and URL-encodes the result, and
 * deSerialization undoes those steps in reverse order. Both return null on null or empty input or
 * on any I/O or class lookup failure, and close releases the streams either way.
 */
package com.obratix.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SerializeUtils {
	public static <T> String serialize(T obj){
		if(obj == null){
			return null;
		}
		String serStr = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);
			// ISO-8859-1 maps each byte 0-255 to one char, so the byte stream survives the round
			// trip; URL encoding then gives a string of plain ASCII.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
			serStr = URLEncoder.encode(serStr,"UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			close(byteArrayOutputStream);
			close(objectOutputStream);
		}
		return serStr;
	}

	@SuppressWarnings("unchecked")
	public static <T> T deSerialization(String str){
		if(str == null || str.length() < 1){
			return null;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;
		T obj = null;
		try {
			String redStr = URLDecoder.decode(str,"UTF-8");
			byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			// The cast is unchecked; a mismatch with T shows up as a ClassCastException at the
			// caller.
			obj = (T) objectInputStream.readObject();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally{
			close(byteArrayInputStream);
			close(objectInputStream);
		}
		return obj;
	}

	/**
	 * Only streams, readers and writers are closed; any other object is ignored.
	 */
	public static void close(Object object){// 关闭流,执行close操作
		if(object == null){
			return;
		}
		try {
			if(object instanceof InputStream)((InputStream) object).close();
			else if(object instanceof OutputStream)((OutputStream) object).close();
			else if(object instanceof Writer)((Writer) object).close();
			else if(object instanceof Reader)((Reader) object).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
