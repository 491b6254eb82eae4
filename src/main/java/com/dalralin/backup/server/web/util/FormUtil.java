package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.Map;

/** Builds the select boxes of the web forms. */
public class FormUtil
{
	/** A select box of the options (Option items) of the collection. */
	public static SelectBox makeSelectBox(WebContext context, Collection items, String name)
	{
		return makeSelectBox(context.getErrors(), items, name);
	}

	/** A select box of the options (Option items) of the collection; an
	 *	item that is no Option is recorded in the messages.
	 */
	public static SelectBox makeSelectBox(Map messages, Collection items, String name)
	{
		SelectBox box = new SelectBox(name);
		if (items == null) {
			return box;
		}
		for (Object item : items) {
			if (item instanceof Option) {
				Option option = (Option) item;
				box.add(new SelectOption(option.getValue(), option.getLabel()));
			} else {
				messages.put(name, "Not an option: " + item);
			}
		}
		return box;
	}

	/** A select box of the hours of the day, 0 to 23, with an empty choice first if emptyFirst. */
	public static SelectBox makeHourSelectBox(String name, boolean emptyFirst)
	{
		SelectBox box = new SelectBox(name);
		if (emptyFirst) {
			box.add(new SelectOption("", ""));
		}
		for (int h = 0; h < 24; h++) {
			box.add(new SelectOption(h, String.format("%02d:00", h)));
		}
		return box;
	}

	/** A select box of the minutes from first to last, the selected one given. */
	public static SelectBox makeMinuteSelectBox(String name, int first, int last, String selected)
	{
		SelectBox box = new SelectBox(name);
		for (int m = first; m <= last; m++) {
			box.add(new SelectOption(m, String.format("%02d", m)));
		}
		if (selected != null) {
			box.setSelected(selected);
		}
		return box;
	}
}
