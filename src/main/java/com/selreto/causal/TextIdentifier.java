package com.selreto.causal;

/**
 * A local symbol implementation using text.
 */
final class TextIdentifier implements LocalSymbol
{
    /**
     * Stores the text as given; getText returns it unchanged, null included.
     */
    public TextIdentifier(String text) {
        this.text = text;
    }
    
    private String text;

    @Override
    public final String getText() {
        return text;
    }
}
