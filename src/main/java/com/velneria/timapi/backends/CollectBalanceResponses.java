/*
 * Gathers per-backend balance results, each either a BalanceResponse or a TimException, and merges
 * them into one BalanceResponse. Callers add results one at a time; getCollectedCount counts both
 * kinds together. createResponse concatenates the receipts, receipt items and counters of the
 * answers in the order they were added and attaches the errors. The lists are plain ArrayLists
 * with no locking.
 */
package com.velneria.timapi.backends;

import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.Counter;
import com.velneria.timapi.Counters;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.TimException;
import com.velneria.timapi.constants.CounterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the balance answers of all backends of a BackendRouting, one answer or error per
 * backend, and joins them into one BalanceResponse: the receipts and counters of all answers, and
 * the errors of the backends that failed.
 */
class CollectBalanceResponses {

	private final List<BalanceResponse> responses = new ArrayList<>();
	private final List<TimException> exceptions = new ArrayList<>();

	public void addResponse(BalanceResponse response) {
		responses.add(response);
	}

	public void addException(TimException exception) {
		exceptions.add(exception);
	}

	public int getCollectedCount() {
		// Answers and errors count alike: two responses and one exception give 3.
		return responses.size() + exceptions.size();
	}

	public BalanceResponse createResponse(CounterType counterType, int seqCounter) {
		List<Receipt> receipts = new ArrayList<>();
		List<ReceiptItems> receiptItems = new ArrayList<>();
		List<Counter> counters = new ArrayList<>();
		for (BalanceResponse response : responses) {
			// A response without print data adds no receipts, but its counters are still taken
			// below.
			if (response.getPrintData() != null) {
				receipts.addAll(response.getPrintData().getReceipts());
				receiptItems.addAll(response.getPrintData().getReceiptItems());
			}
			if (response.getCounters() != null) {
				counters.addAll(response.getCounters().getCounters());
			}
		}
		// The exception list is copied, so results added after this call do not change the
		// returned response; counter type and sequence number come from the caller, not from the
		// collected answers.
		return new BalanceResponse(new PrintData(receipts, receiptItems), new Counters(counterType, seqCounter, counters), new ArrayList<>(exceptions));
	}
}
