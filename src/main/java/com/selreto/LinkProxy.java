/*
 * Holds a read-only snapshot of a link: the description, temporal order and noisy order are copied
 * from the link when it is built, and the two endpoints are proxies the caller supplies.
 */
package com.selreto;

@ExpressionTypePresent
final class LinkProxy
{
    @ExpressionMemberPresent
    final public NodeProxy From;

    @ExpressionMemberPresent
    final public NodeProxy To;

    @ExpressionMemberPresent
    final public String Description;

    @ExpressionMemberPresent
    final public int TemporalOrder;

    @ExpressionMemberPresent
    final public NoisyOrder NoisyOrder;

    LinkProxy(Link link, NodeProxy from, NodeProxy to) {

        Description = link.getDescription();
        From = from;
        To = to;
        TemporalOrder = link.getTemporalOrder();
        NoisyOrder = link.getNoisyOrder();
    }

}
