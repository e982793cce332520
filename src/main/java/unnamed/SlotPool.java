package unnamed;

/**
 * Holds up to two active mail sessions.
 */
public final class SlotPool
{
	// Active slots
	public Object[] slots = new Object[2];
	
	public final ConnectionManager scheduler;
	
	
	public SlotPool()
	{
		this.scheduler = ConnectionManager.getInstance(this);
		scheduler.start();
	}
	
	
	/**
	 * Clears the connection manager.
	 */
	public final void start()
	{
		scheduler.clear(true);
	}
	
	
	/**
	 * @return true if no slots are associated with connected sessions,
	 *         otherwise false.
	 */
	public final boolean isIdle()
	{
		// Check each slot for a connected object
		for (int i = 0; i < slots.length; i++)
		{
			// Every slot is assumed to hold a MailSession. Another type would throw
			// ClassCastException.
			if (slots[i] != null && ((MailSession) slots[i]).isConnected())
			{
				// At least one slot is in use
				return false;
			}
		}
	
		return true;
	}
	
	
	/**
	 * Puts the session into a free slot.
	 * @return false if no slot is free
	 */
	public final boolean add(MailSession session)
	{
		// The first free slot is used. Adding the same session twice fills both slots.
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i] == null)
			{
				// Slot is available
				slots[i] = session;
				return true;
			}
		}
		
		return false;
	}
	
	
	public final void remove(MailSession session)
	{
		for (int i = 0; i < slots.length; i++)
		{
			// Matches by reference, and only the first matching slot is cleared.
			if (slots[i] == session)
			{
				// Remove object from slot
				slots[i] = null;
				return;
			}
		}
	}
}
