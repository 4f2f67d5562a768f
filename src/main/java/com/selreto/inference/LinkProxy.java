/*
 * Copies a link's description, temporal order and noisy order into public final fields, with the
 * endpoint proxies supplied by the caller. The fields are annotated for expression access.
 */
package com.selreto.inference;

import com.selreto.Link;
import com.selreto.NoisyOrder;

@ExpressionTypePresent
final class LinkProxy {

	@ExpressionMemberPresent
	public final NodeProxy From;

	@ExpressionMemberPresent
	public final NodeProxy To;

	@ExpressionMemberPresent
	public final String Description;

	@ExpressionMemberPresent
	public final int TemporalOrder;

	@ExpressionMemberPresent
	public final NoisyOrder NoisyOrder;

	LinkProxy(Link target, NodeProxy from, NodeProxy to) {

		Description = target.getDescription();

		From = from;
		To = to;
		TemporalOrder = target.getTemporalOrder();
		NoisyOrder = target.getNoisyOrder();

	}
}
