/*
 * Fixed view of a link for expressions. The endpoint proxies come from the caller, while
 * description, temporal order and noisy order are copied from the link at construction.
 */
package com.selreto.causal;

import com.selreto.Link;
import com.selreto.NoisyOrder;

@ExpressionTypePresent
final class LinkProxy
{

    public @ExpressionMemberPresent final NodeProxy From;
    public @ExpressionMemberPresent final NodeProxy To;
    public @ExpressionMemberPresent final String Description;
    public @ExpressionMemberPresent final int TemporalOrder;
    public @ExpressionMemberPresent final NoisyOrder NoisyOrder;

    LinkProxy(Link link, NodeProxy fromProxy, NodeProxy toProxy) {
        
        this.Description = link.getDescription();
        this.From = fromProxy;
        this.To = toProxy;
        this.TemporalOrder = link.getTemporalOrder();
        this.NoisyOrder = link.getNoisyOrder();
        
    }

}
