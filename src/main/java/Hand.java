/*
 * Evaluates a poker-style hand. computeBest merges this hand's cards (all of them, or only the
 * face-up ones) with extra shared cards and sorts them by descending rank. It then walks the hand
 * categories from high card up to straight flush. For each candidate combination, countMatches
 * works out how many cards are still missing under the limits on unselected and selected cards,
 * scoreCombination turns that into a draw chance scaled by 32, and applyChoice fills best with the
 * cards of each combination that is already complete. Results wait in the pending fields until
 * commit makes them current, and labels, drawing, comparison and save/load read best, type,
 * rankValue and kicker.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hand
{
   /**
    * Match codes that computeBest walks in order, each selecting one hand category; the order
    * decides which complete combination is left as the current best.
    */
   public static final byte[] ranks = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
	/**
	 * Indexed by hand type: buildLabel lists kicker ranks from best starting at this position, so
	 * a pair (type 1) lists best[2] to best[4].
	 */
	public static final byte[] kickerOffsets = {1, 2, 4, 3, 1, 1, 5, 4, 1, 1};
	/**
	 * unitStep and unitOffset are picked from sizeLimits and sizeOffsets by skill level at the
	 * start of computeBest; unitStep separates neighbouring combinations in the index and
	 * unitOffset separates categories.
	 */
	public static int unitStep = 0;
	public static int unitOffset = 0;
	public static short[] sizeLimits = {5, 9, 13};
	public static short[] sizeOffsets = {300, 302, 305};
	/**
	 * Per-position flags over sorted, rebuilt in computeBest: primaryFlags marks cards that form
	 * the combination, secondaryFlags the filler cards that applyChoice adds.
	 */
	private static boolean[] secondaryFlags;
	private static boolean[] primaryFlags;
	/**
	 * Shared by countMatches and applyChoice: for each of the six slots, [0] is how many
	 * unselected and [1] how many selected cards countMatches took, so applyChoice must run right
	 * after the countMatches call for the same vectors.
	 */
	private static byte[][] counts = new byte[6][2];
	/**
	 * Running totals of selected and unselected cards used; countMatches resets them and
	 * applyChoice continues from them when it adds fillers.
	 */
	private static int secondaryCount;
	private static int primaryCount;
	/**
	 * rowCounts[r] is 4 minus the cards of rank r present in sorted, and colCounts[s] is 13 minus
	 * the cards of suit s present; scoreCombination uses them as the pool each missing card is
	 * drawn from.
	 */
	private static byte[] rowCounts = new byte[13];
	private static byte[] colCounts = new byte[4];
	public Vector cards;
	public int cardCount;
	public Card[] sorted;
	public long score;
	public byte rankValue;
	public byte kicker;
	public byte selectedIndex;
	public byte highlightOffset;
	public Card[] best;
	public byte bestCount;
	public Card[] pending;
	public byte pendingCount;
	public byte type;
	public byte pendingType;
	public String label;
	public String pendingLabel;
	public byte discardState = -1;
	public byte discardIndex;

	/**
	 * cards stays null here; load is the only method that assigns a new Vector.
	 */
	public Hand()
	{
		reset();
	}

	/**
	 * Copies the arrays sorted, best and pending but shares the cards Vector and the Card objects,
	 * so card changes show in both hands. h.sorted must be set, which holds once computeBest has
	 * run on h; discardState and discardIndex keep their initial values.
	 */
	public Hand(Hand h)
	{
		cards = h.cards;
		cardCount = h.cardCount;
		sorted = new Card[h.sorted.length];
		System.arraycopy(h.sorted, 0, sorted, 0, sorted.length);
		score = h.score;
		rankValue = h.rankValue;
		kicker = h.kicker;
		selectedIndex = h.selectedIndex;
		highlightOffset = h.highlightOffset;
		best = new Card[h.best.length];
		System.arraycopy(h.best, 0, best, 0, best.length);
		bestCount = h.bestCount;
		pending = new Card[h.pending.length];
		System.arraycopy(h.pending, 0, pending, 0, pending.length);
		pendingCount = h.pendingCount;
		type = h.type;
		pendingType = h.pendingType;
		label = h.label;
		pendingLabel = h.pendingLabel;
	}

	/**
	 * The parameter only sets the Vector's initial capacity; the hand starts with no cards.
	 */
	public Hand(int cardCount)
	{
		this.cardCount = 0;
		cards = new Vector(cardCount);
		reset();
	}

	/**
	 * maxCardCount only sets the Vector's initial capacity; the array elements are copied in
	 * order.
	 */
	public Hand(Card[] cards, int maxCardCount)
	{
		cardCount = cards.length;
		this.cards = new Vector(maxCardCount);

		for (int i = 0; i != cardCount; i++)
		{
			this.cards.addElement(cards[i]);
		}

		reset();
	}

	/**
	 * Installs a fresh empty five-slot pending array and commits it, so best and pending then
	 * refer to the same array and later writes through best also change pending.
	 */
	public void reset()
	{
		type = pendingType = -1;
		rankValue = -1;
		kicker = -1;
		pending = new Card[5];
		pendingCount = 0;
		selectedIndex = -1;
		commit(false);
	}
	
	// Rescans the sorted list and marks any card not part of the current
// best 5-card hand (from this.best[]) with animFrame=1, the others with 0.

	public void flagNonBest()
	{
		for (int i=0; i<sorted.length; i++)
		{
			boolean inBest = false;
			// Compares by reference, so only the exact Card objects held in best count, and best
			// needs at least five slots.
			for (int b=0; b<5; b++)
			{
				if (sorted[i] == best[b])
				{
					inBest = true;
					break;
				}
			}
			if (inBest)
			{
				sorted[i].animFrame = 0;
			} else
			{
				sorted[i].animFrame = 1;
			}
		}
	}

// Sets animFrame on the best cards: 4 for cards already flagged,
// otherwise the given value.

	public void markBest(int animFrame)
	{
		for (int i=0; i<5; i++)
		{
			// Null slots are skipped; they remain when fewer than five cards were chosen.
			if (best[i] != null)
			{
				if (best[i].animFrame != 0)
				{
					best[i].animFrame = 4;
				} else
				{
					best[i].animFrame = (byte) animFrame;
				}
			}
		}
	}

// Resets animFrame=0 on every card in this hand and in the pending best hand.

	public void clearFlags()
	{
		for (int i=0; i<cardCount; i++)
		{
			((Card) cards.elementAt(i)).animFrame = 0;
		}
		for (int i=0; i<5; i++)
		{
			if (pending[i] != null)
			{
				pending[i].animFrame = 0;
			}
		}
	}

// For gameType 0 turns every card in this hand face up;
// otherwise does nothing.

	public void revealCards()
	{
		switch (GameController.gameType)
		{
		case 0:
			for (int i=0; i<cardCount; i++)
			{
				getCard(i).faceUp = true;
			}
			break;
		}
	}

// Core hand-value engine. Combines this hand's cards with the
// extra cards provided, then evaluates every possible winning combination
// (high card, pair, two pair, trips, straight, flush, etc.) using
// statistical scoring.

	public void computeBest(Card[] extra, int posCount, int negCount, boolean negativeSelect)
	{
		// Skill levels 0 and 1 both use the first entry, and level n above 0 uses entry n-1, so
		// skillLevel is expected to be at most 3.
		if (GameController.skillLevel == 0)
		{
			unitStep = sizeLimits[0];
			unitOffset = sizeOffsets[0];
		}
		else
		{
			unitStep = sizeLimits[GameController.skillLevel-1];
			unitOffset = sizeOffsets[GameController.skillLevel-1];
		}

      // score is rebuilt on each call. It is set to 32 times the index of each complete
      // combination found, and raised by index times scaled chance for combinations that can still
      // be reached.
      score = 0;

		long totalScore = 0;
	   int addSum = 0;
	   int positiveCount = cardCount;

		// With negativeSelect only face-up cards from this hand take part; extra cards always take
		// part.
		if (negativeSelect)
      {
			positiveCount = 0;
			for (int c=0; c<cardCount; ++c)
				if (( (Card)cards.elementAt(c) ).faceUp)
				positiveCount++;
      }

		int totalCount = positiveCount + extra.length;
		primaryFlags = new boolean[totalCount];
		secondaryFlags = new boolean[totalCount];
		bestCount = 0;
		sorted = new Card[totalCount];

		for (int c=0, n=0; c<cardCount; ++c)
		{
			if (!negativeSelect || ((Card) cards.elementAt(c)).faceUp)
				sorted[n++] = ((Card) cards.elementAt(c));
		}

		for (int c=0; c<extra.length; ++c)
		{
			sorted[c+positiveCount] = extra[c];
		}

		// Bubble sort into descending rank, so applyChoice picks higher cards first as fillers.
		for (int i=0; i<sorted.length; ++i)
		{
			for (int j=0; j<sorted.length-1; ++j)
			{
				if (sorted[j].rank < sorted[j+1].rank)
				{
					Card tmp = sorted[j];
					sorted[j] = sorted[j+1];
					sorted[j+1] = tmp;
				}
			}
		}

		int handAvail = totalCount;
		if (handAvail > 5)
		{
			handAvail = 5;
		}

		int[] unselected = new int[13];
		int[] selected = new int[13];

		// The arrays are fresh, so clearAll can be false here; the second call clears only the
		// four suit entries it reuses.
		countRanks(unselected, selected, false, false, -1);

		for (int i=0; i<13; ++i)
		{
			rowCounts[i] = (byte) (4-unselected[i]-selected[i]);
		}

  		countRanks(unselected, selected, true, true, -1);

		for (int i=0; i<4; ++i)
		{
			colCounts[i] = (byte) (13-unselected[i]-selected[i]);
		}

		int ndxMax = -1;
		long ndxTotal = 0;

		byte[] countVec = new byte[6];
		byte[] rankVec = new byte[6];

		// deck is the falling product negCount*(negCount-1)*... over posCount terms, the number of
		// ordered draws still to come. For example, posCount 2 and negCount 47 give 47*46 = 2162,
		// and posCount 0 gives 1. It is the denominator in scoreCombination.
		int N0 = negCount;
      int deck = 1;

		for (int i=0; i!=posCount; ++i)
		{
			deck *= N0;
         N0--;

      }

		boolean foundSF = false;
		boolean foundFour = false;
		boolean foundFull = false;
		int ceiling = 12;

		for (int matchType=0; matchType<ranks.length; ++matchType)
      {
			int matchCode = ranks[matchType];

			countVec[0] =0;
			countVec[1] =0;
			countVec[2] =0;
			countVec[3] =0;
			countVec[4] =0;
			countVec[5] =0;

			rankVec[0] = 0;
			rankVec[1] = 0;
			rankVec[2] = 0;
			rankVec[3] = 0;
			rankVec[4] = 0;
			rankVec[5] = 0;

			if (matchCode == 0)
			{
				countVec[0] = 1;

				byte r0;

				// Scans from the top rank down and stops at the first rank countMatches can fully
				// supply. If none, r0 ends at -1, the index gains nothing and rankValue stays -1,
				// so no label is built.
				for (r0 = (byte)ceiling; r0 >= 0; --r0)
				{
					rankVec[0] = r0;

					if (countMatches(countVec, rankVec, new byte[6], false) == 0)
          {
						break;
					}
				}

				applyChoice(countVec, rankVec);

				// With unitStep 5 and an ace (rank 12) this gives ndxTotal 65 and score 2080, and
				// the unitOffset 300 added after the category brings ndxTotal to 365.
				long e0 = r0 + 1;
				ndxTotal += e0 * unitStep;
				score = ndxTotal*32;
				type = 0;
				rankValue = r0;
				kicker = -1;

			}
			else if (matchCode == 1)
			{
				countVec[0] = 2;

				for (byte r0 = 0; r0 <= ceiling; ++r0)
				{
					rankVec[0] = r0;
					int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

					// 32 means nothing is missing: the combination is made, becomes the current
					// best, and score restarts from its index, dropping the chances added for
					// weaker combinations.
					if (v == 32)
					{
						applyChoice(countVec, rankVec);
						type = 1;
						rankValue = r0;
						kicker = -1;
						score = ndxTotal*32;
					}
					else
					{
						// Otherwise v is the chance of completing the combination, scaled by 32
						// and weighted by its index.
						score += (ndxTotal*v);
					}

					// Each rank gets its own step; continuing the trace, pairs of rank 0 to 12 get
					// indexes 365 to 425.
					ndxTotal += unitStep;
				}

			}
			else if (matchCode == 2)
			{
				countVec[0] = 2;
				countVec[1] = 2;

				for (byte r0 = 0; r0 <= ceiling; ++r0)
				{
					for (byte r1 = 0; r1 <= ceiling; ++r1)
					{
						// Equal ranks still advance the index before continuing, and the break at
						// r1 > r0 keeps only pairs with r0 above r1, so each two pair is scored
						// once with the higher pair first.
						if (r1 == r0)
            {
							ndxTotal += unitStep;
							continue;
						}

						if (r1 > r0)
            {
							break;
						}

						rankVec[0] = r0;
						rankVec[1] = r1;

						int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

						if (v == 32)
						{
							applyChoice(countVec, rankVec);
							type = 2;
							rankValue = r0;
							kicker = r1;
							score = ndxTotal*32;
						}
						else
						{
							score += (ndxTotal*v);
						}

						ndxTotal += unitStep;
					}
				}

			}
			else if (matchCode == 3)
			{
				countVec[0] = 3;

				for (byte r0 = 0; r0 <= ceiling; ++r0)
				{
					rankVec[0] = r0;
					int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

					if (v == 32)
					{
						applyChoice(countVec, rankVec);
						type = 3;
						rankValue = r0;
						kicker = -1;
						score = ndxTotal*32;
					}
					else
					{
						score += (ndxTotal*v);
					}

					ndxTotal += unitStep;
				}

			}
			else if (matchCode == 4)
			{
				for (int c=0; c<5; ++c)
				{
					countVec[c] = 1;
				}

				for (int c5=3; c5<=ceiling; ++c5)
				{
					for (int h=4, sk=c5; h>=0; --sk, --h)
					{
						// Fills rankVec[0..4] with c5-4 up to c5; for example, c5 7 gives
						// 3,4,5,6,7.
						rankVec[h] = (byte) sk;
					}

					if (c5 == 3)
					{
						// For c5 3 the low slot would be -1, so the ace (12) fills it to form the
						// ace-low straight.
						rankVec[0] = 12;
					}

					int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

					if (v == 32)
					{
						applyChoice(countVec, rankVec);
						type = 4;
						rankValue = (byte) c5;
						kicker = -1;

						// applyChoice puts cards in descending rank, so an ace-low straight starts
						// with the ace; moving the ace to the end makes best start at rank 3 for
						// labels and compareTo.
						if (best[0].rank == 12 && best[4].rank==0)
						{
							Card tc = best[0];

							for (int ap=1; ap<5; ++ap)
							{
								best[ap-1] = best[ap];
							}

							best[4] = tc;
						}

						score = ndxTotal*32;
						foundSF = true;
					}
					else
					{
						score += (ndxTotal*v);
					}

					// Records that some straight is reachable; straight flushes are tried only
					// when both this and foundFull are set.
					foundFour |= v > 0;
					ndxTotal += unitStep;
				}

			}
			else if (matchCode == 5)
			{
				// Slot 5 asks for five cards of suit rankVec[5]. All four suits share one index,
				// and this category gets no per-suit unitStep and no unitStep taken off.
				countVec[5] = 5;

				for (int r5=0; r5<4; ++r5)
				{
					rankVec[5] = (byte) r5;
					int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

					if (v == 32)
					{
						applyChoice(countVec, rankVec);
						type = 5;
						rankValue = best[0].rank;
						kicker = -1;
						score = ndxTotal*32;
						foundSF = true;
					}
					else
					{
						score += (ndxTotal*v);
					}

					// Records that some flush is reachable.
					foundFull |= v > 0;
				}

			}
			else if (matchCode == 6)
			{
				countVec[0] = 3;
				countVec[1] = 2;

				for (byte tr = 0; tr <= ceiling; ++tr)
				{
					for (byte pr = 0; pr <= ceiling; ++pr)
					{
						if (pr == tr)
            {
							ndxTotal += unitStep;
							continue;
						}

						rankVec[0] = tr;
						rankVec[1] = pr;
						int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

						if (v == 32)
						{
							applyChoice(countVec, rankVec);
							type = 6;
							rankValue = tr;
							kicker = pr;
							score = ndxTotal*32;
						}
						else
						{
							score += (ndxTotal*v);
						}

						ndxTotal += unitStep;
					}
				}

			}
			else if (matchCode == 7)
			{
				countVec[0] = 4;

				for (byte r0 = 0; r0 <= ceiling; ++r0)
				{
					rankVec[0] = r0;
					int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, false);

					if (v == 32)
					{
						applyChoice(countVec, rankVec);
						type = 7;
						rankValue = r0;
						kicker = -1;
						score = ndxTotal*32;
					}
					else
					{
						score += (ndxTotal*v);
					}

					ndxTotal += unitStep;
				}

			}
			else if (matchCode==8 && foundFull && foundFour)
			{
				// Runs only when both a straight and a flush were reachable. Each straight is
				// tried in every suit with the check flag set, so counts are taken within that
				// suit and the suit slot itself is skipped.
				for (int c=0;c<5;++c)
				{
					countVec[c] = 1;
				}

				for (int c5=3; c5<=ceiling; ++c5)
				{
					for (int h=4, sk=c5; h>=0; --sk, --h)
					{
						rankVec[h] = (byte) sk;
					}

					if (c5 == 3)
					{
						rankVec[0] = 12;
					}

					for (int r5=0; r5!=4; ++r5)
					{
						rankVec[5] = (byte) r5;
						int v = scoreCombination(countVec, rankVec, posCount, negCount, deck, true);

						if (v == 32)
						{
							applyChoice(countVec, rankVec);

							if (best[0].rank == 12 && best[4].rank == 0)
							{
								Card sf = best[0];

								for (int i=1; i<5; ++i)
								{
									best[i-1] = best[i];
								}

								best[4] = sf;
							}

							type = 8;			// Straight Flush
							rankValue = (byte) c5;
							kicker = -1;

							if (rankValue == 12)
							{
								type = 9;			// Royal Flush
							}

							score = ndxTotal*32;
							foundSF = true;
						}
						else
						{
							score += (ndxTotal*v);
						}
					}

					// All four suits of one straight share one index step.
					ndxTotal += unitStep;
				}

			}

			// Gap between categories: unitOffset is added, less one unitStep for categories whose
			// loops already stepped past their last combination. High card and flush keep the full
			// gap.
			ndxTotal += unitOffset;

			if (matchCode > 0 && matchCode != 5)
			{
				ndxTotal -= unitStep;
			}

		}

		// A label needs five chosen cards and a known rankValue; hasSecondary is false for a high
		// card or once a straight or flush was found.
		if (totalCount >= 5 && bestCount == 5 && rankValue >= 0)		// hand-value label
		{
			boolean hasSecondary = !foundSF && type != 0;
			label = buildLabel(kickerOffsets[type], rankValue, kicker, hasSecondary);
		}

		// Results go to the pending fields for commit; best itself was already written by
		// applyChoice.
		this.pendingCount = bestCount;
		this.pendingType = type;
		this.pendingLabel = label;
	}

	/**
	 * Joins, with commas, the main rank, then the second rank when kicker is non-negative (both
	 * with Card.getLabel's flags set), then the plain labels of best from kickerOffset to the end.
	 * It reads every slot from kickerOffset on, so best must be filled that far, which computeBest
	 * ensures by labelling only when bestCount is 5.
	 */
	public String buildLabel(int kickerOffset, int rankValue, int kicker, boolean secondaryFlag)
   {
		StringBuffer val = new StringBuffer();
		int j;
		val.insert(0, Card.getLabel(rankValue, true, secondaryFlag));

		if (kicker >= 0)
		{
			val.append(",");
			val.append(Card.getLabel(kicker, true, secondaryFlag));
		}

		if (best.length > 2)
		{
			for (j = kickerOffset; j < best.length; j++)
			{
				val.append(",");
				val.append(Card.getLabel(best[j].rank, false, false));
			}
		}

		return val.toString();
	}

	/**
	 * Turns the last countMatches result into card picks. For each slot it flags up to
	 * counts[c][0] unselected and counts[c][1] selected cards of the wanted rank (or suit, for
	 * slot 5). It then adds fillers until five cards are used, and best gets the combination cards
	 * first and the fillers after, both in sorted order.
	 */
	public void applyChoice(byte[] countVec, byte[] rankVec)
	{
		for (int i = 0; i < primaryFlags.length; ++i)
			primaryFlags[i] = secondaryFlags[i] = false;
		 
		for (int c = 0; c<=5; ++c)
      {
			byte reqCount = countVec[c];
			byte reqRank = rankVec[c];

			byte actualUnused = counts[c][0];		// unselected
			byte actualSelected = counts[c][1];		// selected
			int primary = 0;
			int secondary = 0;

			for (int i = 0; i < sorted.length; i++)
         {
				Card current = sorted[i];
				int whatToCheck;

				if (c < 5)
				{
					whatToCheck = current.rank;
				}
				else
				{
					whatToCheck = current.suit;
				}

				if (whatToCheck == reqRank)
            {
					if (primary < actualUnused && !current.selected)
					{

						primaryFlags[i] = true;
						primary++;
					}
					else if (secondary < actualSelected && current.selected )
					{

						primaryFlags[i] = true;
						secondary++;
					}
				}
			}
		}

		// primaryCount and secondaryCount still hold what countMatches used, so fillers take only
		// the remaining allowance: fewer than 2 unselected cards and fewer than the board limit of
		// selected ones.
		for (int i = 0; primaryCount + secondaryCount < 5 && i < sorted.length; ++i)
		{
			if (primaryFlags[i]==false)
			{
				if (sorted[i].selected==false)
				{
					if (primaryCount < 2)
					{
						secondaryFlags[i] = true;
						primaryCount++;
					}
				}
				else
				{
					if (secondaryCount < GameController.boardLimits[GameController.gameType])
					{
						secondaryFlags[i] = true;
						secondaryCount++;
					}
				}
			}
		}

		int idx = 0;

		for (int i = 0; i<primaryFlags.length; ++i)
		{
			if (primaryFlags[i] == true)
			{
				best[idx++] = sorted[i];
			}
		}

		for (int i=0; i<secondaryFlags.length; ++i)
		{
			if (secondaryFlags[i] == true)
			{
				best[idx++] = sorted[i];
			}
		}

		bestCount = (byte) idx;
	}

	// Populates unselected[] and selected[] arrays with per-rank or per-suit card counts,
	// optionally filtered to a single rank or suit.

	private void countRanks(int[] unselected, int[] selected, boolean useSuit, boolean clearAll, int filter)
	{
		int Nmax = 13;

		if (useSuit)
      Nmax = 4;

		if (clearAll)
		{
			for (int i=0; i<Nmax; ++i)
			{
				selected[i] = 0;
				unselected[i] = 0;
			}
		}

		for (int i=0; i<sorted.length; ++i)
		{
			int idx;

			if (useSuit)
         {
				idx = sorted[i].suit;
         }
			else
         {
				idx = sorted[i].rank;
         }
			
			if (filter < 0)
			{
				if (sorted[i].selected)
				{
					selected[idx]++;
				}
				else
				{
					unselected[idx]++;
				}

			}
			else if (filter == (useSuit ? sorted[i].rank:sorted[i].suit))
			{
				if (sorted[i].selected)
				{
					selected[idx]++;
				}
				else
				{
					unselected[idx]++;
				}
			}
		}
	}

	/**
	 * Returns how many requested cards are still missing, given at most two unselected cards and
	 * at most boardLimits[gameType] selected cards in total. Slots are served in preference order:
	 * ranks found only among selected cards, then only among unselected, then both, then neither.
	 * Within a slot, selected cards are taken before unselected ones.
	 */
	private int countMatches(byte[] countVec, byte[] rankVec, byte[] counts, boolean countByType)
	{
		int matches = 0;
		primaryCount = 0;
		secondaryCount = 0;
		byte max = GameController.boardLimits[GameController.gameType];
		int ndx = 0;

		int[] unselected = new int[13];
		int[] selected = new int[13];

		if (countByType == false)
      {
			countRanks(unselected, selected, false, false, -1);
      }
		else
		{
			// For the straight-flush check, ranks are counted only within suit rankVec[5].
			countRanks(unselected, selected, false, true, rankVec[5]);
		}

		int[] preferred = new int[5];

		// Each of the five slots meets exactly one of the four tests below, so preferred ends with
		// five entries.
		for (int i=0; i<5; ++i)
		{
			int r = rankVec[i];

			if (selected[r] >= 1 && unselected[r] == 0)
			{
				preferred[ndx++] = i;
			}
		}

		for (int i=0; i<5; ++i)
		{
			int r = rankVec[i];

			if (selected[r] == 0 && unselected[r] >= 1)
			{
				preferred[ndx++] = i;
			}
		}

		for (int i=0; i<5; ++i)
		{
			int r = rankVec[i];

			if (selected[r] >= 1 && unselected[r] >= 1)
			{
				preferred[ndx++] = i;
			}
		}

		for (int i=0; i<5; ++i)
		{
			int r = rankVec[i];

			if (selected[r] == 0 && unselected[r] == 0)
			{
				preferred[ndx++] = i;
			}
		}

		for (int ci=0; ci<=5; ++ci)
		{
			int c = ci;

			if (c < 5)
         {
				c = preferred[ci];
         }

			int req = countVec[c];
			int rank = rankVec[c];

			int primary = 0;
			int secondary = 0;
			Hand.counts[c][0] = 0;
			Hand.counts[c][1] = 0;

			if (req > 0)
			{
				// Rank counts are replaced here by suit counts, which works only because slot 5
				// comes last; in the straight-flush check the suit slot is skipped and its
				// shortfall stays 0.
				if (c == 5)
            {
					if (countByType == true)
               {
						continue;
               }
					else
               {
						countRanks(unselected, selected, true, true, -1);
               }
				}

				if (unselected[rank] + selected[rank] > 0)
				{

					while (req > 0 && selected[rank] > 0 && secondaryCount < max)
					{
						selected[rank]--;
						secondary++;
						req--;
						secondaryCount++;
					 }

					while (req > 0 && unselected[rank] > 0 && primaryCount < 2)
					{
						unselected[rank]--;
						primary++;
						req--;
						primaryCount++;
					}

					Hand.counts[c][0] = (byte) primary;
					Hand.counts[c][1] = (byte) secondary;
				}

				if (req < 0)
				{
					req = 0;
				}

				matches = matches + req;
			}
         // This writes the parameter array with the slot's shortfall, not the static Hand.counts.
         counts[c] = (byte) req;
		}

		return matches;
	}

	/**
	 * Returns 32 when the combination is complete and 0 when more cards are missing than draws
	 * remain. Otherwise it returns 32 times C(posCount, matchCount), times the falling product of
	 * available cards for each slot, times the falling product of other cards for the leftover
	 * draws, divided by denom. For example, one missing card with 3 of that rank left, posCount 1
	 * and negCount 46 give 32*3*1/46, which truncates to 2.
	 */
	private int scoreCombination(byte[] countVec, byte[] rankVec, int posCount, int negCount, long denom, boolean isStraightCheck)
   {
		byte[] counts = new byte[6];
		int matchCount = countMatches(countVec, rankVec, counts, isStraightCheck);

		if (matchCount == 0)
      {
			return 32;
      }
		if (posCount < matchCount)
      {
			return 0;
      }

		int positiveCount = choose(posCount, matchCount);
		int negativeCount = 1;
		long negativeFactor = 1;

		int groupCount = 0;

		for (int N=0; N!=6; ++N)
      {
			if (counts[N] == 0)
         {
				continue;
         }

         int Ns = 0;

			if (isStraightCheck)
			{
				if (N == 5)
            {
					continue;
            }
				// In the straight-flush check each missing card is one specific card, so only one
				// card can supply it.
				Ns = 1;
			}
			else
			{
				if (N == 5)
            {
					Ns = colCounts[rankVec[N]];
            }
				else
            {
					Ns = rowCounts[rankVec[N]];
            }
			}

			groupCount += Ns;
			for (int i=0; i<counts[N]; i++)
			{
				negativeFactor *= Ns;
				Ns--;

				if (Ns==0)
            {
					break;
            }
			}
		}

		// Draws not used for the combination come from cards outside its groups.
		if (posCount > matchCount)
		{
			int NegN=negCount-groupCount;
			for (int i=matchCount; i<posCount; i++)
			{
				negativeFactor *= NegN;
				NegN--;

				if (NegN==0)
            {
					break;
            }
			}
		}

		// Integer division truncates, so small chances round down to 0.
		return (int) (32*negativeFactor*positiveCount/denom);
	}

	/**
	 * Binomial coefficient from factorials; for example, choose(4, 2) = 24/(2*2) = 6.
	 */
	private int choose(int n, int k)
	{
		return factorial(n) / (factorial(n-k) * factorial(k));
	}

	private int factorial(int N)
   {
		int factorial = 1;

		while (N > 1)
      {
			factorial *= N;
			--N;
      }

		return factorial;
	}

	/**
	 * Counts face-up cards first to size the array, then copies them in hand order.
	 */
	public Card[] getFaceUpCards()
   {
		int selectedCount = 0;

		for (int c=0; c!=cardCount; ++c)
      {
			if ( ((Card)cards.elementAt(c)).faceUp )
         {
				selectedCount++;
         }
      }

		Card[] selected = new Card[selectedCount];

      for (int c=0, n=0; c!=cardCount; ++c )
      {
         if ( ((Card)cards.elementAt(c)).faceUp )
            selected[n++] = (Card)cards.elementAt(c);
      }

		return selected;
	}

	public Card getCard(int index)
   {
		return (Card)cards.elementAt(index);
	}

	/**
	 * cardCount is unchanged because one card leaves and one enters at the same index.
	 */
	public void replaceCard(int index, Card card)
	{
		cards.removeElementAt(index);
		cards.insertElementAt(card, index);
	}

	/**
	 * cardCount is kept in step with the Vector by hand, so changing cards directly would leave it
	 * wrong.
	 */
	public void addCard(Card c)
	{
		cards.addElement(c);
		cardCount++;
	}

	/**
	 * Clears the results and the cards but leaves best, pending and score as they are.
	 */
	public void clear()
	{
		pendingType = -1;
		type = -1;
		pendingLabel = null;
		label = null;
		rankValue = -1;
		kicker = -1;
		selectedIndex = -1;
		discardState = -1;
		clearCards();
	}

	public void clearCards()
	{
		while(cards.size() > 0)
      {
			cards.removeElementAt(0);
      }

		cardCount = 0;
	}

	public void removeCard(int index)
	{
		cards.removeElementAt(index);
		cardCount--;
	}

	/**
	 * Lays cards left to right, moving the card at selectedIndex vertically by highlightOffset.
	 * Face-down cards are drawn only when selectedRow is set and otherwise take no space. When
	 * paired, every card but the last advances by Card.getCardWidth(true) minus 2, so the cards
	 * overlap. Stops at the first card whose draw returns false and returns the x after the last
	 * card drawn.
	 */
	public int draw(Graphics g, int x, int y, boolean paired, boolean selectedRow)
	{

		for (int i=0; i<cardCount; ++i)
		{
         byte offset = 0;
         if (i == selectedIndex)
         {
   			offset = (byte) highlightOffset;
         }

			Card card = (Card) cards.elementAt(i);

			if (card.faceUp || selectedRow)
			{
				boolean nextCard = paired && i < cardCount-1;
				int count = Card.getCardWidth(nextCard) - (nextCard ? 2 : 0);

				if (!card.draw(g, x, y + offset, true, nextCard))
            {
					break;
            }

				x += count;
			}
		}

		return x;
	}

	/**
	 * Afterwards best and pending are the same array, so applyChoice writes go into both.
	 */
	public void commit(boolean saveNothing)
	{
		best = pending;
		bestCount = pendingCount;
		type = pendingType;
		label = pendingLabel;
	}

	public boolean isComplete()
	{
		return type != 10 && bestCount==5;
	}

	/**
	 * Orders first by type, then by the ranks in best position by position. Since best holds the
	 * combination's cards first and the fillers in descending rank, this compares the main rank
	 * and then the kickers. It loops over this hand's bestCount, so c.best needs at least as many
	 * cards.
	 */
	public int compareTo(Hand c)
	{
		// compare hand by type order
		if (c.type > type)
		{
			return -1;
		}
		else if (c.type < type)
      {
			return 1;
      }

		byte r1, r2;

		for (int i=0; i<bestCount; ++i)
		{
			r1 = best[i].rank;
			r2 = c.best[i].rank;

			if (r1 > r2)
      {
				return 1;
      }
			else if (r1 < r2)
      {
				return -1;
      }
		}

		return 0;
	}

	/**
	 * Writes bestCount, each best card, score, type, rankValue and kicker; returns false if any
	 * write throws.
	 */
	public boolean save(DataOutputStream out)
	{
		try
		{
			out.writeByte(bestCount);

			for (int i=0; i != bestCount; i++)
			{
				best[i].save(out);
			}

			out.writeLong(score);
			out.writeByte(type);
			out.writeByte(rankValue);
			out.writeByte(kicker);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads the layout that save writes. The saved best cards become this hand's cards and are
	 * also put into best, which must have room for them. Returns false on any read error.
	 */
	public boolean load(DataInputStream is)
	{
		try
		{
			cardCount = is.readByte();
			cards = new Vector(cardCount);

			for (int i=0; i != cardCount; i++)
			{
				Card c = new Card();
				c.load(is);
				cards.addElement(c);
				best[i] = c;
			}

			score = is.readLong();
			type = is.readByte();
			rankValue = is.readByte();
			kicker = is.readByte();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
