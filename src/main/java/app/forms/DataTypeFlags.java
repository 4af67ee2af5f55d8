/*
 * Records which of four character-coded data types appeared across the records passed to
 * applyRecord; each flag only ever goes from false to true, so results accumulate.
 */
package app.forms;

class DataTypeFlags {
	public boolean hasFlagD = false;
	public boolean hasCodeq = false;
	public boolean hasCodep = false;
	public boolean hasCodeD = false;
	public boolean hasCodeQuote = false;
	
	private void setFlag (int dataType) {
		switch (dataType) {
			case 34:	// "
				hasCodeQuote = true;
				break;
			case 100: 	// d
				hasCodeD = true;
				break;
			case 112: 	// p
				hasCodep = true;
				break;
			case 113: 	// q
				hasCodeq = true;
				break;
		}
	}
	
	public void applyRecord (FormField rec) {
		if (rec == null) {
			return;
		}
		// A zero ACTUAL_DATA_TYPE falls back to DATA_TYPE; codes outside the four switch cases
		// leave every flag unchanged.
		int code = rec.getInt("ACTUAL_DATA_TYPE");
		if (code == 0) {
			code = rec.getInt("DATA_TYPE");
		}
		setFlag(code);
	}

}
