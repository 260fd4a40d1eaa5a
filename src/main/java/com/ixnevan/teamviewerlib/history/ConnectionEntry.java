/*
 * Parses and rebuilds one semicolon-separated connection-history record in the older storage
 * format. The constructor splits a saved string into a type code, an id, a connection type name,
 * start and end dates, a session result name and type-specific tail fields. toString writes the
 * same layout back, choosing the type code from the password-saving preference and the
 * partner-list flag. Getters expose the parsed values, and ConnectionHistory converts such records
 * into ConnectionEntryWithIPs.
 */
package com.ixnevan.teamviewerlib.history;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;

import java.util.Date;

@Deprecated
class ConnectionEntry
{
	private String label = "";
	private long id = 0;
	private ConnectionType2 connectionType = ConnectionType2.Unknown;
	private Date startTime = null;
	private Date endTime = null;
	private SessionResult sessionResult = SessionResult.Unknown;
	private String password = null;
	private boolean partnerListSession = false;
	private int partnerListBuddyId = 0;
	private String partnerListBuddyIdString = null;

	/**
	 * Token layout: 0 is the type code, 1 the id, 2 the connection type name, 3 and 4 the start
	 * and end dates, 5 the session result name. Type 1 adds a password at 6. Type 2 adds a buddy
	 * id at 6 and an optional buddy id string at 7. Type 3 adds a password at 6, a buddy id at 7
	 * and an optional buddy id string at 8. For example
	 * "3;42;RemoteControl;<start>;<end>;Ended;pw;7;abc" has nine tokens and yields password "pw",
	 * buddy id 7 and buddy id string "abc". Any field not reached keeps its default.
	 */
	ConnectionEntry(String savedString)
	{
		// An empty string only logs an error, and every field stays at its default.
		if (savedString.length() == 0)
		{
			Logging.error("ConnectionEntry", "empty string in constructor");
		}

		else
		{
			String[] savedToken = savedString.split(";");

			try
			{
				// Strings with ten or more tokens are skipped entirely; only one to nine tokens
				// are parsed.
				if (savedToken.length > 0 && savedToken.length < 10)
				{
					int elementType = 0;
					try
					{
						// A bad number here is logged and parsing goes on with id 0. If the type
						// code itself was bad, type 0 is also used, so only the common fields are
						// read.
						elementType = Integer.valueOf(savedToken[0]);
						id = Long.valueOf(savedToken[1]);

					}
					catch (NumberFormatException e1)
					{
						Logging.error("ConnectionEntry", "NumberFormatException in creation: "+e1.getMessage()+" "+savedString);
					}

					// Only an exact enum-name match is taken, so an unknown name leaves the type
					// at Unknown.
					for (ConnectionType2 connectionType : ConnectionType2.values())
					{
						if (savedToken[2].equals(connectionType.name()))
						{
							this.connectionType = connectionType;
							break;
						}
					}

					// Reads the text that toString writes with toGMTString; both sides use the
					// deprecated Date string methods.
					startTime = new Date(savedToken[3]);
					endTime = new Date(savedToken[4]);

					for (SessionResult sessionResult : SessionResult.values())
					{
						if (savedToken[5].equals(sessionResult.name()))
						{
							this.sessionResult = sessionResult;
							break;
						}
					}

					switch (elementType)
					{
					// ElementType1:
					case 1:
						password = savedToken[6];
						break;

						// ElementType2:
					case 2:
						partnerListSession = true;
						// A non-numeric buddy id here reaches the outer NumberFormatException
						// catch, and the fields set before it are kept.
						partnerListBuddyId = Integer.valueOf(savedToken[6]);

						// Only an exact count of eight tokens carries the buddy id string; a
						// shorter line leaves it null.
						if (savedToken.length == 8)
						{
							partnerListBuddyIdString = savedToken[7];
						}

						break;

						// ElementType3:
					case 3:
						password = savedToken[6];
						partnerListSession = true;
						partnerListBuddyId = Integer.valueOf(savedToken[7]);

						if (savedToken.length == 9)
						{
							partnerListBuddyIdString = savedToken[8];
						}
						break;

						// No additional params:
					default:
							break;
					}
				}
			}
			catch (NumberFormatException e2)
			{
				Logging.error("ConnectionEntry", "caught NumberFormatException when parsing string: " + e2.getMessage());
				e2.printStackTrace();
			}

			catch (ArrayIndexOutOfBoundsException e3)
			{
				// A line with too few tokens for its type ends up here. For example, a type 2 line
				// with six tokens keeps its common fields and partnerListSession true, but gets no
				// buddy id.
				Logging.error("ConnectionEntry", "caught ArrayIndexOutOfBoundsException when parsing string: " + e3.getMessage());
				e3.printStackTrace();
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder();

		// A password is written only when this preference is on. Otherwise a stored password is
		// dropped from the output, so the next parse of that string sees no password.
		boolean bSavePassword = PreferenceStore.getPreferences().getBoolean("REMEMBER_HISTORY_PASSWORD", false);
		boolean bPasswordExists = (password != null && password.length() > 0);

		/****
		 * ElementType explanation:
		 * 
		 * [eT1] Password exists && Password saving is enabled (Password Length > 0, SetPasswordSaving == enabled)
		 * [eT2] Partner list session
		 * [eT3] Password exists (Length > 0) && Partner list session && Password saving is enabled (SetPasswordSaving == enabled)
		 * [eT0] None of the above
		 */
		int eT0 = 0, eT1 = 1, eT2 = 2, eT3 = 3;

		int elementType = eT0;

		if (bSavePassword && bPasswordExists)
		{
			elementType = eT1;
		}

		if (partnerListSession)
		{
			// Worked cases: saving on with password "pw" and a partner list gives 1 and then 3;
			// saving off with a partner list gives 2; saving on with no password and no partner
			// list gives 0.
			elementType = elementType == eT1 ? eT3 : eT2;
		}

		try
		{
			strBuilder.append(String.valueOf(elementType));
		}
		catch (NumberFormatException e1)
		{
			Logging.error("ConnectionEntry", "NumberFormatException in toString(type): " + e1.getMessage());

			// Default value
			strBuilder.append(String.valueOf(0));
		}

		strBuilder.append(';');

		try
		{
			strBuilder.append(String.valueOf(id));
		}
		catch (NumberFormatException e1)
		{
			Logging.error("ConnectionEntry", "NumberFormatException in toString(id): " + e1.getMessage());

			// Default value
			strBuilder.append(String.valueOf(0));
		}

		strBuilder.append(';');
		strBuilder.append(connectionType.name());
		strBuilder.append(';');

		if (startTime != null)
		{
			// A null date is written as the epoch, so the constructor always finds a parseable
			// date in tokens 3 and 4.
			strBuilder.append(startTime.toGMTString());
		}
		else
		{
			Logging.error("ConnectionEntry", "toString: start time is null");
			strBuilder.append(new Date(0).toGMTString());
		}

		strBuilder.append(';');

		if (endTime != null)
		{
			strBuilder.append(endTime.toGMTString());
		}
		else
		{
			Logging.error("ConnectionEntry", "toString: end time is null");
			strBuilder.append(new Date(0).toGMTString());
		}

		strBuilder.append(';');
		strBuilder.append(sessionResult.name());
		strBuilder.append(';');

		// The trailing ';' for type 3 puts the buddy id at token 7, after the password, just as
		// the constructor expects; type 1 ends with the password.
		if (bSavePassword && (elementType == eT1 || elementType == eT3))
		{
			strBuilder.append(password);

			// the partner list fields follow the password
			if (elementType == eT3)
			{
				strBuilder.append(';');
			}
		}

		// Type 3 output reads "3;42;RemoteControl;<start>;<end>;Ended;pw;7;abc", and type 2 output
		// ends "...;Ended;7;abc", with the buddy id at token 6.
		if (partnerListSession)
		{
			try
			{
				strBuilder.append(String.valueOf(partnerListBuddyId));
			}
			catch (NumberFormatException e1)
			{
				Logging.error("ConnectionEntry", "NumberFormatException in toString(id): " + e1.getMessage());

				// Default value
				strBuilder.append(String.valueOf(0));
			}

			strBuilder.append(';');

			strBuilder.append(partnerListBuddyIdString);
		}

		return strBuilder.toString();
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public String getLabel()
	{
		return label;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean isPartnerListSession()
	{
		return partnerListSession;
	}

	public int getPartnerListBuddyId()
	{
		return partnerListBuddyId;
	}

	public String getPartnerListBuddyIdString()
	{
		return partnerListBuddyIdString;
	}

	public long getId()
	{
		return id;
	}

	public ConnectionType2 getConnectionType() 
	{
		return connectionType;
	}

	public SessionResult getSessionResult() 
	{
		return sessionResult;
	}

}
