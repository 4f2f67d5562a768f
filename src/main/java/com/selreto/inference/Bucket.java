package com.selreto.inference;

import com.selreto.Distribution;

import java.util.ArrayList;
import java.util.List;

/**
 * The distributions waiting in one slot of an elimination run.
 */
final class Bucket
{

    final List<Distribution> distributions = new ArrayList<>();

}
