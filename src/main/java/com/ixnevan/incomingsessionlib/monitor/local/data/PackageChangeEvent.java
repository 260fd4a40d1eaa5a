package com.ixnevan.incomingsessionlib.monitor.local.data;

/**
 * The type Package change event.
 */
public class PackageChangeEvent {

	/**
	 * The enum Package change type.
	 */
	public enum PackageChangeType {

        /**
         * Unknown package change type.
         */
        unknown(0),
		/**
		 * Installed package change type.
		 */
		installed(1),
		/**
		 * Replaced package change type.
		 */
		replaced(2),
		/**
		 * Removed package change type.
		 */
		removed(3);

		/**
		 * Numeric code of each change type; nothing shown reads it back, so the enum's name is the
		 * only exposed identity.
		 */
		private final int value;

		PackageChangeType(int val) {
			value = val;
		}
	}

	private final String packageName;
	private final PackageChangeType changeType;

	/**
	 * Instantiates a new Package change event.
	 *
	 * @param packageName the package name
	 * @param changeType  the change type
	 */
	public PackageChangeEvent(String packageName, PackageChangeType changeType) {
		// Neither argument is checked, so an event can hold a null package name or change type.
		this.packageName = packageName;
		this.changeType = changeType;
	}

	/**
	 * Gets package name.
	 *
	 * @return the package name
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Gets change type.
	 *
	 * @return the change type
	 */
	public PackageChangeType getChangeType() {
		return changeType;
	}
}
