package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Represents a link change.
 */

final class LinkChange
{
    /**
     * Creates a new instance.
     * @param link The link to change.
     * @param changeType The type of change.
     */

	public LinkChange(Link link, LinkChangeType changeType)
	{
		// ADD requires a link not yet in a network. Every other type, including a null
		// `changeType`, requires one that is already in a network.
		if (link == null)
		{
			throw new NullPointerException("link");
		}
		if (changeType == LinkChangeType.ADD)
		{
			if (link.getNetwork() != null)
			{
				throw new IllegalStateException();
			}
		}
		else
		{
			if (link.getNetwork() == null)
			{
                throw new IllegalStateException();
			}
		}
		this.link = link;
		this.changeType = changeType;
	}
	/**
	 * Gets the type of the change.
	 */
	public final LinkChangeType getChangeType()
	{
		return changeType;
	}

	private LinkChangeType changeType;

	/**
	 * Gets the link to be changed.
	 */

	public final Link getLink()
	{
		return link;
	}

	private Link link;

	@Override
	public final String toString()
	{
		// Output has the form "TYPE: from -> to", using node names.
		return String.format("%s: %s -> %s", changeType.toString(), link.getFrom().getName(), link.getTo().getName());
	}
}
