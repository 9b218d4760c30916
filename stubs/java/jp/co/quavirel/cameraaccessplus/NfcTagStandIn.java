package jp.co.quavirel.cameraaccessplus;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag (a writable NFC Forum type 2 tag holding one NDEF message) and for the
 * phone's NFC service that reads and writes it. tag() gives the android.nfc.Tag an NDEF_DISCOVERED
 * intent carries; android.nfc.tech.Ndef on that tag reads this object's message and writes it
 * back here, so a test can see what was written.
 */
final class NfcTagStandIn implements InvocationHandler {
	/** What the tag holds: null for a tag with no NDEF message. */
	volatile NdefMessage message;

	NfcTagStandIn(NdefMessage message) {
		this.message = message;
	}

	Tag tag() {
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 888);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, this);
		Tag tag = new Tag(new byte[] { 4, 17, 34, 51, 68, 85, 102 }, new int[] { TagTechnology.NDEF },
				new Bundle[] { ndef }, 1, 1L, service);
		// Robolectric's shadow of Ndef.connect() does not tell the tag; the tag stays on its NDEF
		// technology, as the NFC service would set it on connect.
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return tag;
	}

	/** The NFC service calls Ndef makes for its tag. */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "isTagUpToDate":
		case "isPresent":
		case "isNdef":
			return true;
		case "ndefRead":
			return message;
		case "ndefWrite":
			message = (NdefMessage) args[1];
			return 0;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
