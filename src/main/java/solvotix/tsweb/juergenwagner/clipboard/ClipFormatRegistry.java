/*
 * Holds clipboard format handlers in the order added and looks them up by format id. findHandler
 * returns the first handler whose matches accepts the id, so an earlier handler wins when two
 * share an id.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClipFormatRegistry {
	ArrayList handlers = new ArrayList();

	/**
	 * count tracks only non-null handlers, since add skips null; getFirst and getSecond rely on it
	 * instead of the list size.
	 */
	private int count = 0;

	public final void add(ClipFormatHandler handler) {
		if (handler != null) {
			handlers.add(handler);
			count++;
		}
	}

	public final ClipFormatHandler findHandler(int formatId) {
		Iterator i = handlers.iterator();
		while (i.hasNext()) {
			ClipFormatHandler handler;
			if ((handler = (ClipFormatHandler) i.next()) != null) {
				if (handler.matches(formatId)) {
					return handler;
				}
			}
		}
		return null;
	}

	public final ClipFormatHandler getFirst() {
		if (count > 0) {
			return (ClipFormatHandler) handlers.get(0);
		} else {
			return null;
		}

	}

	public final ClipFormatHandler getSecond() {
		if (count > 1) {
			return (ClipFormatHandler) handlers.get(1);
		} else {
			return null;
		}

	}
}
