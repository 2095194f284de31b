/*
 * Runs the card table as one static state machine. tick calls tickMode, which scrolls the view,
 * updates the seats and their gestures, reads keys and then calls the runner for the current mode;
 * each runner moves its phase on once the shared deadline passes. setMode records the old mode,
 * resets phase to 0 and does the new mode's entry work, such as dealing hole cards, opening a
 * betting round or sharing out the pot, so runners chain by calling setMode. A hand goes from
 * beginRound and prepareRoundCheck through the deal (mode 1), betting (0), board dealing (5), an
 * optional discard (9), the showdown (7) and the payout (8 or 16). Modes 11 to 13 handle blind
 * rises and seat changes, and modes 17 to 19 the scripted lessons; the drawing methods read the
 * same fields each frame, and saveState and loadState keep them in one set order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one table per process. Runners read and write these shared
 * fields instead of passing values, and prepareRound or loadState must have built players, board
 * and scoreCounter before tick or any draw method runs.
 */
public class GameController {
    /**
     * Indexed by gameType: the number of cards each seat is dealt, 2 for types 0 and 1, 4 for
     * types 2 and 3, and 3 for types 4 to 6. prepareRoundCheck copies it into holeCount, and
     * runDeal counts dealing laps up to it.
     */
    public static final byte[] holeCounts = {2, 2, 4, 4, 3, 3, 3};
    public static final byte[] boardLimits = {5, 5, 3, 3, 5, 5, 5};
    /**
     * Widest a seat's betting label may be in pixels; showPlayerEvent drops the amount from the
     * label when the text with the amount is wider than this.
     */
    public static final int sectionWidth = Display.width / 3;
    public static final int bottomMargin = Display.height - 4;
    /**
     * Screen y of the footer piece that drawFrame shows when the human is dealer.
     */
    public static final int buttonY = Display.height - 32;
    /**
     * Screen y of the human's seat, returned by seatY(0).
     */
    public static final int humanY = Display.height - 78;
    /**
     * Left x of the community cards, centring a 129-pixel row; subtraction binds tighter than the
     * shift, so a 480-pixel screen gives (480 - 129) >> 1 = 175.
     */
    public static final int boardX = Display.width - 129 >> 1;
    /**
     * Screen position where drawScene puts the pot chips; the label coordinates below place the
     * pot's text.
     */
    public static int potX = 140;
    public static int potY = 290;
    public static int potLabelX = 180;
    public static int potLabelY = 260;
    /**
     * Distance from the target inside which updateScroll stops accelerating and brakes; the static
     * block sets it to 16 + 12 + 8 + 4 = 40.
     */
    public static int scrollThreshold = 0;
    public static int mapHeight;
    /**
     * Map x at the centre of the view; scrollOffset and viewRight are its left and right edges,
     * kept Display.halfSpan and Display.width apart.
     */
    public static int scrollCenterX;
    public static int scrollOffset;
    public static int viewRight;
    /**
     * Pixels moved per tick while scrolling, kept between 4 and 16 while moving.
     */
    public static int scrollSpeed;
    /**
     * Scroll state machine: 3 waits for scrollDeadline before moving, 0 moves toward scrollTarget,
     * 2 holds at the target until scrollDeadline, and 1 is idle, which the deal and payout runners
     * wait for.
     */
    public static int scrollState;
    public static int scrollTarget;
    public static int mapWidth;
    /**
     * Seat the view is aimed at, held within 1 to 5 outside attract mode; the LEFT and RIGHT keys
     * step it among seats 1, 3 and 5.
     */
    public static int selectedIndex;
    /**
     * Time at which scroll states 2 and 3 end; in fast-forward it is not refreshed, so an old
     * deadline lets those states end at once.
     */
    public static long scrollDeadline;
    /**
     * True while the view is still far from its target, so the scroll keeps accelerating; cleared
     * on coming within scrollThreshold.
     */
    public static boolean scrollActive;
    /**
     * 0 lets buildStatusText rotate its items on a timer; BACK steps it through 1 to 4, and going
     * past 4 resets it to 0.
     */
    public static int statusItem;
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Human's hand score as a percentage of the summed scores of all hands in the round, set by
     * scoreHands; 0 hides the status item.
     */
    public static int winChance;
    public static boolean attractMode;
    /**
     * Finishing position for the session result: 1 when the human ends as winner, else one more
     * than the players left.
     */
    public static int finishPlace;
    /**
     * Highest bank the human reached in free play (playMode 0), updated after each payout.
     */
    public static int maxScore;
    /**
     * Position in payoutRecipients that runSplitPayout is crediting.
     */
    public static int payoutIndex;
    /**
     * Pot-limit setting; isPotLimit ignores it in career play (playMode 1).
     */
    public static boolean potLimit;
    /**
     * Top y of the human's card panel: it starts at Display.height, which hides it, and moves up 5
     * pixels per tick until it rests at Display.height - 51; drawFrame draws it only while it is
     * above Display.height.
     */
    public static int slideY;
    /**
     * Seat the flying card is headed to during the deal.
     */
    public static int focusPlayer;
    /**
     * The flying card's position in map x and screen y; the target fields are its end point,
     * dealFrame its animation frame from 0 to 3, and dealRound the number of completed dealing
     * laps.
     */
    public static int dealX;
    public static int dealY;
    public static int dealTargetX;
    public static int dealTargetY;
    public static int dealRound;
    public static int dealFrame;
    /**
     * First seat found bust by settleRoundEnds, or -1; setMode(13) and runRemovePlayer act on it.
     */
    public static int deadPlayerIndex;
    /**
     * Cards per seat for this hand; cardTotal is that count plus the five board cards.
     */
    public static int holeCount;
    public static int cardTotal;
    /**
     * Current blinds; wherever this file raises them, the big blind is set to twice the small one.
     */
    public static int bigBlindAmount;
    public static int smallBlindAmount;
    /**
     * Read by scaleBet: at 0, blinds of 25 or more rise by half instead of doubling. prepareRound
     * sets it to 1 for a new game, and the save file keeps it.
     */
    public static byte bonusState = 0;
    /**
     * Blind-rise rule read by prepareRoundCheck: bit 0x1000 raises every N hands, bit 0x2000 every
     * N minutes of sessionTime, with N in the low 12 bits.
     */
    public static short bonusFlags;
    public static final byte[][] bettingTable = {
            {1, 2},
            {2, 5},
            {5, 10},
            {10, 20},
            {15, 25},
            {25, 50}
    };
    public static final byte[][] distributionTable = {
            {70, 30, 0, 0, 0},
            {40, 25, 20, 10, 5}
    };
    public static byte skillLevel;
    public static int tierCount;
    /**
     * Queue that runPayout waits to drain before it leaves the session end.
     */
    public static Vector messageQueue = new Vector(10);
    /**
     * Total players wanted in free play; seats hold six, and the rest wait in reservePlayers and
     * join as runRemovePlayer frees seats.
     */
    public static int playerSlotCount;
    public static int reservePlayers;
    /**
     * Map coordinates of seats 1 to 5, read by seatX and seatY at slot - 1; seat 0 is the human
     * and is placed separately.
     */
    public static final short[][] seatPositions = {
            {66, 97},
            {154, 89},
            {240, 87},
            {326, 89},
            {414, 97}
    };
    /**
     * Seat order used both for drawing and for filling opponents in prepareRound: with four
     * players, seats 3, 2 and 4 get opponents and seats 1 and 5 stay empty.
     */
    public static final byte[] playerOrder = {3, 2, 4, 1, 5};
    /**
     * Game variant, the index into holeCounts; outside career play prepareRoundCheck takes it from
     * GameContext.nextGameType each hand.
     */
    public static byte gameType = 0;
    public static byte playMode;
    public static boolean defaultGameType;
    /**
     * Top-level mode that tick dispatches on; setMode stores the old one in previousMode and
     * resets phase, the step counter each runner advances.
     */
    public static int mode;
    public static int previousMode;
    public static int phase;
    /**
     * Phase that runQuickHand returns to once its scripted betting at phase 8 reaches seat 1.
     */
    public static int savedPhase;
    public static int worldIndex;
    public static int stageIndex;
    public static Deck cardDeck;
    /**
     * Community cards; boardCount is how many have been dealt, and boardCards holds the face-up
     * ones as last read by scoreHands or runStage.
     */
    public static Hand board;
    public static int boardCount;
    public static Card[] boardCards;
    /**
     * Scores that scoreHands gets from the board alone, one for each of the two card counts it
     * passes.
     */
    public static long rightHandScore;
    public static long leftHandScore;
    /**
     * Betting round: 0 before any board card, and raised each time mode 5 starts, so dealing at 1
     * lays three cards and at 2 or 3 lays one; when betting closes at 3 the hand goes to the
     * showdown.
     */
    public static int roundType;
    /**
     * Chips put in: prepareRoundCheck starts it at the pot's amount, blinds and bets add to it,
     * and each betting round after the first restarts it at 0.
     */
    public static int totalEarned;
    /**
     * Stake every seat must reach this betting round; bets add to it.
     */
    public static int currentBet;
    /**
     * Amount shown in the human's bet menu, moved by adjustBet and kept in range by clampScroll.
     */
    public static int sessionTotal;
    /**
     * Minimum raise and bet-menu step, set to the big blind.
     */
    public static int betAmount;
    public static int dealCount;
    /**
     * Pot display; its amount is the pot.
     */
    public static ScoreCounter scoreCounter;
    /**
     * Sum of the shares assigned in setMode(8), taken off the pot when runPayout starts.
     */
    public static int paidOut;
    /**
     * Seats with a share above zero, in ascending seat order; playerPayouts holds the share per
     * seat.
     */
    public static byte[] payoutRecipients;
    public static int[] playerPayouts;
    /**
     * Human player object, reused across games by prepareRound.
     */
    public static PakManager basePlayer;
    public static PakManager[] players;
    public static int currentPlayer;
    /**
     * Dealer seat; blinds and action start after it, and loops over the hand stop on returning to
     * it.
     */
    public static int firstPlayer;
    /**
     * Seat where the betting round closes: action passes seat to seat and the round ends when it
     * gets back here; bets move it to the bettor.
     */
    public static int targetPlayer;
    public static int playerCount;
    /**
     * Seats still holding cards in this hand; activePlayerCount counts seats still seated in the
     * game.
     */
    public static int activeRoundCount;
    public static int activePlayerCount;
    /**
     * Seats left with no chips this hand; runBoardDeal skips betting when fewer than two in-hand
     * seats can still bet.
     */
    public static int bustCount;
    public static int winnerIndex;
    /**
     * Set when the human has confirmed an amount, and read at the human's next runMainTurn tick.
     */
    public static boolean betConfirmed;
    public static int previousPlayer;
    public static Vector joiningPlayers = new Vector(5);
    /**
     * Open menu; runMainTurn does nothing while it is set, and BACK does not change the status
     * item.
     */
    public static MenuItem activeMenu;
    /**
     * Index into PakManager.choices picked by the human, or -1 while there is none.
     */
    public static int pendingAction = -1;
    /**
     * Hands finished in this game, raised in setMode(8).
     */
    public static int roundNumber;
    /**
     * elapsedTime sums finished hands over the game and is saved; sessionTime is what
     * prepareRoundCheck measures and trims for time-based blind rises; roundTime and
     * roundStartTime time the current hand.
     */
    public static long elapsedTime;
    public static long roundTime;
    public static long roundStartTime;
    public static long sessionTime;
    public static boolean initialized;
    /**
     * Table image, drawn twice side by side; parallaxLayer is the slower back layer.
     */
    public static Image backgroundImage;
    public static Sprite parallaxLayer;
    /**
     * A negative value draws a flat fill instead of the parallax layer.
     */
    public static int bgMode;
    /**
     * [0] is the map width, twice the table image, which setScrollTarget clamps to; [1] is the
     * back layer's width.
     */
    public static short[] layerPositions = new short[2];
    /**
     * Makes deadlineReached always true and stops scroll pauses, so phases advance every tick.
     */
    public static boolean fastForward = false;
    /**
     * Hand of the first seat shown at the showdown; later hands are compared with it.
     */
    public static Hand handToBeat;
    public static boolean pausedFlag = false;
    public static int unusedFlag;
    /**
     * Key states read once per tick in tickMode.
     */
    public static boolean keyHeldFire;
    public static boolean keyHeldDown;
    public static boolean keyHeldUp;
    public static boolean keyHeldSelect;
    public static boolean keyHeldBack;
    /**
     * A scripted lesson is running this hand; pendingInit turns it on at the next
     * prepareRoundCheck, and advanceScript turns it off past the last section.
     */
    public static boolean tutorialMode = false;
    public static boolean pendingInit;
    /**
     * Lesson lines spoken by seat tutorSeat; scriptLine is the section, scriptPos the next entry,
     * and scriptRemaining the entries left.
     */
    public static TextBank tutorLines;
    public static int scriptLine;
    public static int scriptRemaining;
    public static int scriptPos;
    public static int tutorSeat;
    /**
     * Row of GameState.scriptedCards and scriptLines used by the lesson, set to gameType.
     */
    public static int tableIndex;
    public static int progressLevel;
    /**
     * Set when the human's betting menu has just been shown; turnCount counts these turns from -1,
     * and turnIndex counts the seats that have acted since the dealer.
     */
    public static boolean turnFlag;
    public static int turnCount;
    public static int turnIndex;
    /**
     * The session started as a lesson table; the payout then pauses at phase 4 instead of dealing
     * on.
     */
    public static boolean tutorTable;
    public static TextBank textTable;
    /**
     * Set when the human ends the session as winner.
     */
    public static boolean gameOver;
    /**
     * Time of the last action; after 10 s without one on the human's turn, the status shows a
     * hint.
     */
    public static long lastInputTime;
    /**
     * Time and index of the rotating status item.
     */
    public static long statusTime;
    public static byte statusStep;
    public static short pendingBonus;
    /**
     * Makes collectWinners return the human alone when he is in the hand and eligible.
     */
    public static boolean forceHumanWin;
    public static boolean autoFlag2;
    /**
     * Draws every seated hand face up.
     */
    public static boolean openCards;
    /**
     * Bank each seat starts with, and the amount a rescued human is refilled to.
     */
    public static int startingBank;
    /**
     * Set when the last payout reached the human.
     */
    public static boolean humanWon;
    /**
     * Human's wins per 100 hands in career play.
     */
    public static int winRate = 0;
    /**
     * Per-language tables indexed by GameContext.language: the decimal mark of abbreviated
     * amounts, the thousands separator, and whether the currency sign follows the number.
     */
    public static final String[] thousandsSuffixes = {".", ",", ",", ",", ","};
    public static final String[] thousandsSeparators = {",", ".", " ", ".", "."};
    public static final boolean[] suffixBeforeNumber = {false, false, true, false, false};
    /**
     * Single deadline shared by every mode's phases.
     */
    private static long phaseDeadline;
    public static Random random = new Random();
    /**
     * Scales picked by roundBetValue's tens digit.
     */
    public static final int[] powersOfTen = {100, 1000, 10000, 100000, 1000000};

    static
    {
        for (int num = 16; num > 0; num -= 4) {
            scrollThreshold += num;
        }
    }

    /**
     * Clamps a bet amount between the minimum raise and the human player's
     * stack; in auto-play it is also capped at the maximum bet.
     */
    public static int clampScroll(int amount) {
        // In pot-limit play the cap is players[0].maxBet(), applied before the stack cap.
        if (isPotLimit()) {
            int ceil = players[0].maxBet();
            if (amount > ceil) {
                amount = ceil;
            }
        }
        // The stack cap wins: an amount above the bank becomes all-in without checking the floor.
        // Otherwise the floor is what is left to call plus one raise step, e.g. currentBet 100,
        // stake 40 and betAmount 20 give 80; a floor above the bank also falls back to all-in.
        if (amount > players[0].bank.amount) {
            amount = players[0].bank.amount;
        } else {
            int floor = currentBet - players[0].stake + betAmount;
            if (amount < floor) {
                amount = floor;
                if (amount > players[0].bank.amount) {
                    amount = players[0].bank.amount;
                }
            }
        }
        return amount;
    }

    /**
     * Moves the view straight to the given position without scrolling.
     */
    public static void startScroll(int start) {
        // setScrollTarget clamps the position and arms state 3; the lines after it override that,
        // jumping the centre there and marking the view idle.
        setScrollTarget(start);
        scrollSpeed = 0;
        scrollCenterX = scrollTarget;
        scrollState = 1;
        scrollOffset = scrollCenterX - Display.halfSpan;
        viewRight = scrollOffset + Display.width;
    }

    /**
     * Aims the view at map x t and starts the 250 ms pre-scroll wait of state 3.
     */
    public static void setScrollTarget(int t) {
        // A scroll already under way (state 0) keeps its speed, so a new target does not stop it
        // dead; any other state starts from rest.
        if (scrollState != 0) {
            scrollSpeed = 0;
        }
        scrollState = 3;
        scrollActive = true;
        if (!fastForward) {
            scrollDeadline = System.currentTimeMillis() + 250L;
        }
        // Keeps the view 20 pixels inside the map: with halfSpan 240, t 100 becomes 260, and a t
        // near the right end becomes layerPositions[0] - 260.
        if (t - Display.halfSpan < 20) {
            t = Display.halfSpan + 20;
        } else if (t + Display.halfSpan > layerPositions[0] - 20) {
            t = layerPositions[0] - Display.halfSpan - 20;
        }
        scrollTarget = t;
    }

    public static void selectPlayer(int player) {
        PakManager pm = players[player];
        // Outside attract mode the human's own seat is never aimed at, and any other seat is held
        // within 1 to 5.
        if (mode != 15) {
            if (player == 0) {
                return;
            }
            if (player < 2) {
                player = 1;
            } else if (player > 4) {
                player = 5;
            }
        }
        // The scroll aims at the held seat, so selectedIndex and the view agree.
        selectedIndex = player;
        setScrollTarget(players[player].posX);
    }

    /**
     * True only once a scroll has fully settled, after its arrival pause.
     */
    public static boolean isScrollIdle() {
        return scrollState == 1;
    }

    /**
     * True while the view is moving; in fast-forward it always reports that the view is not
     * moving.
     */
    public static boolean isScrolling() {
        return scrollState == 0 && !fastForward;
    }

    /**
     * Updates the scroll position and manages the scroll state machine.
     */
    public static void updateScroll() {
        // The view holds still while any speech is playing.
        if (PakManager.isSpeaking()) {
            return;
        }
        if (scrollState == 0) {
            int dist = Math.abs(scrollTarget - scrollCenterX);
            // Inside scrollThreshold the scroll brakes; outside it the speed rises by 4 per tick
            // up to 16. Braking takes 4 per tick down to 4, so slowing from 16 takes three ticks.
            if (dist <= scrollThreshold) {
                scrollActive = false;
            }
            if (scrollActive) {
                if (scrollSpeed < 16) {
                    scrollSpeed += 4;
                    if (scrollSpeed > 16) {
                        scrollSpeed = 16;
                    }
                }
            } else if (scrollSpeed > 4) {
                scrollSpeed -= 4;
                if (scrollSpeed < 4) {
                    scrollSpeed = 4;
                }
            } else {
                scrollSpeed = 4;
            }
            // Arrival snaps to the target when the remaining distance fits in one step, and then
            // state 2 holds 400 ms before idle; e.g. 10 pixels left at speed 16 lands on this
            // tick.
            if (dist <= scrollSpeed) {
                scrollCenterX = scrollTarget;
                scrollState = 2;
                if (!fastForward) {
                    scrollDeadline = System.currentTimeMillis() + 400L;
                }
                scrollSpeed = 0;
            } else if (scrollTarget > scrollCenterX) {
                scrollCenterX += scrollSpeed;
            } else {
                scrollCenterX -= scrollSpeed;
            }
            // The edges follow the centre on every moving tick; drawScene and drawBackground read
            // scrollOffset.
            scrollOffset = scrollCenterX - Display.halfSpan;
            viewRight = scrollOffset + Display.width;
        } else if (scrollState == 2) {
            // States 2 and 3 only wait for their deadline.
            if (scrollDeadline <= System.currentTimeMillis()) {
                scrollState = 1;
            }
        } else if (scrollState == 3) {
            if (scrollDeadline <= System.currentTimeMillis()) {
                scrollState = 0;
            }
        }
    }

    /**
     * Starts the human's discard with his first card marked.
     */
    public static void beginDiscard() {
        // Sets the GameState phase for the human's discard, shows his first card as marked and
        // sets discardState 0, which runDiscard reads as a discard in progress until it becomes
        // -2.
        GameState.setPhase(0, 2);
        players[0].hand.getCard(0).animFrame = 1;
        players[0].hand.discardIndex = 0;
        players[0].hand.discardState = 0;
    }

    /**
     * Scores the table and every hand still in the round and works out the
     * human player's share of the scores as a percentage.
     */
    public static void scoreHands(boolean conditionFlag, boolean bestOnly) {
        // deckSize counts the cards nobody has seen: the deck size less one seat's hole cards and
        // the shown board.
        boardCards = board.getFaceUpCards();
        int deckSize = cardDeck.size - holeCount - boardCards.length;
        // With conditionFlag the board alone is scored twice, once with cardTotal minus the shown
        // board cards as the count argument and once with holeCount, into leftHandScore and
        // rightHandScore; runBoardDeal asks for this after each new set of cards.
        if (conditionFlag) {
            board.commit(false);
            board.computeBest(new Card[0], cardTotal - boardCards.length, deckSize, true);
            leftHandScore = board.score;
            board.computeBest(new Card[0], holeCount, deckSize, true);
            rightHandScore = board.score;
        }
        winChance = 0;
        // Each hand in play gets its score, and also altHandScore when asked; winChance first
        // collects the sum. Folded seats add nothing.
        for (int n = 0; n != playerCount; ++n) {
            if (players[n].inRound) {
                Hand hand = players[n].hand;
                hand.commit(bestOnly);
                if (conditionFlag) {
                    hand.computeBest(boardCards, cardTotal - holeCount - boardCards.length, deckSize, false);
                    players[n].altHandScore = hand.score;
                }
                hand.computeBest(boardCards, 0, deckSize, false);
                players[n].handScore = hand.score;
                winChance = (int) (winChance + players[n].handScore);
            }
        }
        // A zero sum leaves winChance at 0 and avoids dividing by it, and round 3 also sets it to
        // 0. Otherwise, e.g., scores of 30, 50 and 20 give the human 30 * 100 / 100 = 30 percent.
        if (winChance == 0) {
            return;
        }
        if (roundType == 3) {
            winChance = 0;
        } else {
            winChance = (int) players[0].handScore * 100 / winChance;
        }
    }

    /**
     * Runs the discard round (mode 9): each player in the hand drops a card.
     */
    public static void runDiscard() {
        // In fast-forward the discard round ends as soon as the human is due. It goes back to
        // phase 5 of the lesson hand when it came from mode 17, else to board dealing.
        if (fastForward && currentPlayer == 0) {
            setMode(previousMode == 17 ? 17 : 5);
            if (mode == 17) {
                phase = 5;
            }
            return;
        }
        // Phase 0 waits one tick; phase 1 handles one seat per tick.
        if (phase == 0) {
            ++phase;
        } else if (phase == 1) {
            // discardState -1 means the seat has not discarded yet: the human gets the interactive
            // discard, and any other seat drops its first card and is done at once (-2).
            if (players[currentPlayer].hand.discardState == -1) {
                if (currentPlayer == 0) {
                    beginDiscard();
                } else {
                    players[currentPlayer].hand.removeCard(0);
                    players[currentPlayer].hand.discardState = -2;
                }
            }
            // After the current seat finishes, the turn passes to the next seat still in the hand,
            // stopping at the dealer; reaching a seat that has also finished ends the round.
            if (players[currentPlayer].hand.discardState == -2) {
                currentPlayer = nextPlayerUntil(currentPlayer, firstPlayer);
                if (players[currentPlayer].hand.discardState == -2) {
                    // Returning to the lesson hand re-enters mode 17 at phase 5, past its discard
                    // step.
                    if (previousMode == 17) {
                        setMode(previousMode);
                        phase = 5;
                    } else {
                        setMode(5);
                    }
                }
            }
        }
    }

    /**
     * Runs the scripted tutorial hand (mode 17).
     */
    public static void runQuickHand() {
        // Each phase waits out the shared deadline.
        if (!deadlineReached()) {
            return;
        }
        // Phase 0 jumps past the slide-in; phase 1 is reached when runDeal hands control back at
        // phase 1.
        if (phase == 0) {
            phase = 2;
        } else if (phase == 1) {
            // Slides the hand panel up 5 pixels a tick to Display.height - 51, returning on the
            // tick it lands so the script advances on the next one.
            int stop = Display.height - 51;
            if (slideY > stop) {
                slideY -= 5;
                if (slideY <= stop) {
                    slideY = stop;
                    return;
                }
            } else {
                ++phase;
                advanceScript(-1, 0);
            }
        } else if (phase == 2) {
            // Places this table's scripted board cards at the front of the deck before phase 3
            // draws the board.
            stackBoard(tableIndex);
            ++phase;
        } else if (phase == 3) {
            // Fills the placeholder at boardCount, one card every 400 ms. After the fifth card it
            // waits 1.2 s and runs the scripted betting of phase 7, which then comes back to phase
            // 4.
            Card c = cardDeck.draw();
            c.faceUp = true;
            c.selected = true;
            board.replaceCard(boardCount, c);
            ++boardCount;
            if (boardCount >= 5) {
                setDeadline(1200);
                savedPhase = 4;
                phase = 7;
                advanceScript(-1, 0);
            } else {
                setDeadline(400);
            }
        } else if (phase == 4) {
            // Variants with three hole cards, except type 6, go through the discard round, which
            // returns to phase 5.
            if (holeCount == 3 && gameType != 6) {
                setMode(9);
            } else {
                ++phase;
            }
        } else if (phase == 5) {
            ++phase;
        } else if (phase == 6) {
            setMode(2);
        } else if (phase == 7) {
            ++phase;
            setDeadline(1000);
        } else if (phase == 8) {
            // Scripted betting loop: the human gets his menu, and phase 9 closes the dialog.
            // Opponents act by script while savedPhase is 4, else through playTurn, and seat 1's
            // action returns to savedPhase.
            if (currentPlayer == 0) {
                players[0].beginTurn();
                showActionMenu();
                ++phase;
            } else {
                selectPlayer(currentPlayer);
                if (savedPhase == 4) {
                    players[currentPlayer].playScripted();
                } else {
                    players[currentPlayer].playTurn();
                }
                if (currentPlayer == 1) {
                    phase = savedPhase;
                }
            }
            // Action moves to the next seat still in the hand with chips, stopping at
            // targetPlayer, one seat per second.
            currentPlayer = nextAlivePlayer(currentPlayer, targetPlayer);
            setDeadline(1000);
        } else if (phase == 9) {
            GameState.dismissDialog(0);
            phase = 8;
        }
    }

    /**
     * Runs one scripted tutorial stage (mode 18).
     */
    public static void runStage() {
        if (!deadlineReached()) {
            return;
        }
        boardCards = board.getFaceUpCards();
        int deckOffset = cardDeck.size - holeCount - boardCards.length;
        // Row of GameState.scriptedCards for this stage; its set 0 holds the human's cards and set
        // 2 the board.
        byte idx = GameState.stageTable[worldIndex][stageIndex];
        if (phase == 0) {
            players[0].hand.clear();
            // A stage without scripted hole cards skips dealing and the slide-in.
            if (GameState.scriptedCards[idx][0].length == 0) {
                phase = 2;
            } else {
                for (int k = 0; k < holeCount; ++k) {
                    players[0].hand.addCard(scriptedCard(0, idx, k));
                }
                slideY = Display.height;
                ++phase;
            }
        } else if (phase == 1) {
            int stop = Display.height - 51;
            if (slideY > stop) {
                slideY -= 5;
                if (slideY <= stop) {
                    slideY = stop;
                    return;
                }
            } else {
                ++phase;
            }
        } else if (phase == 2) {
            // Restarts the board from empty and lays the scripted cards on the deck.
            boardCount = 0;
            stackBoard(idx);
            board = new Hand(5);
            boardCards = new Card[0];
            ++phase;
        } else if (phase == 3) {
            // Adds one card every 350 ms until there are five. Then the highlight flags are
            // cleared and the stage goes on to the hand explanation, or straight to its end when
            // there were no hole cards.
            Card card = cardDeck.draw();
            card.faceUp = true;
            card.selected = true;
            board.addCard(card);
            ++boardCount;
            if (boardCount < 5) {
                setDeadline(350);
                return;
            }
            board.clearFlags();
            setDeadline(600);
            if (GameState.scriptedCards[idx][0].length != 0) {
                ++phase;
            } else {
                phase = 6;
            }
            advanceScript(-1, 0);
        } else if (phase == 4) {
            // Phases 4 and 5 call commit with false and then true before scoring. They mark the
            // best cards with 2 and then, for types below 10, with 3, each time with a spoken
            // line.
            players[0].hand.commit(false);
            players[0].hand.computeBest(boardCards, 0, deckOffset, false);
            players[0].hand.markBest(2);
            advanceScript(-1, 0);
            ++phase;
        } else if (phase == 5) {
            players[0].hand.commit(true);
            players[0].hand.computeBest(boardCards, 0, deckOffset, false);
            if (players[0].hand.type < 10) {
                players[0].hand.markBest(3);
            }
            advanceScript(-1, 0);
            ++phase;
        } else if (phase == 6) {
            // Inside a stage list (mode 19) the mode is restored directly, so previousMode keeps
            // 19 and advanceTutorial, at phase 0, starts the next stage; a single stage ends in
            // mode 2.
            if (previousMode == 19) {
                mode = previousMode;
                phase = 0;
            } else {
                advanceScript(-1, 0);
                setMode(2);
            }
        }
    }

    /**
     * Steps through the stages: setMode(19) sets stageIndex to -1, so the first call runs stage 0
     * in mode 18; past the world's last stage it goes to mode 2.
     */
    public static void advanceTutorial() {
        if (phase == 0) {
            if (++stageIndex < GameState.stageTable[worldIndex].length) {
                setMode(18);
            } else {
                setMode(2);
            }
        }
    }

    public static void noop() {
    }

    /**
     * Main per-slot turn dispatcher for mode 0.
     */
    public static void runMainTurn() {
        // Nothing happens while a menu is open; its result arrives through pendingAction or
        // betConfirmed.
        if (activeMenu != null) {
            return;
        }
        if (phase == 0) {
            // While the last actor's animation plays, the seat due next may gesture: always in the
            // first betting round, otherwise with a 9 in 100 chance (draws 91 to 99).
            if (previousPlayer > 0 && players[previousPlayer].isAnimating()) {
                if (currentPlayer > 0 && !players[currentPlayer].isAnimating()
                        && System.currentTimeMillis() > players[currentPlayer].nextChatterTime
                        && players[currentPlayer].inRound
                        && (roundType == 0 || randomInt(100) > 90)) {
                    players[currentPlayer].gesture(9);
                }
                return;
            }

            // Human's turn: the lesson script first reacts for this betting round, and then the
            // chosen menu entry becomes pendingChoice.
            if (currentPlayer == 0) {
                boolean scriptTurn = tutorialMode && turnFlag;
                if (scriptTurn) {
                    switch (roundType) {
                        case 0:
                            if (turnCount == 0) {
                                advanceScript(-1, 0);
                            }
                            phase = 3;
                            break;
                        case 1:
                            GameState.dismissDialog(1);
                            break;
                        case 2:
                            GameState.dismissDialog(0);
                            advanceScript(-1, 0);
                            break;
                        case 3:
                            GameState.dismissDialog(0);
                            break;
                        default:
                            break;
                    }
                }
                turnFlag = false;
                // A confirmed amount becomes the choices[2] action, the one named by the menu's
                // third entry.
                if (betConfirmed) {
                    betConfirmed = false;
                    players[0].pendingChoice = PakManager.choices[2];
                    if (tutorialMode) {
                        if (roundType < 2) {
                            advanceScript(-1, 1);
                        }
                    }
                } else {
                    // With no choice yet, the turn is tried again on the next tick.
                    if (pendingAction < 0) {
                        System.gc();
                        return;
                    }
                    byte action = PakManager.choices[pendingAction];
                    pendingAction = -1;
                    // Actions 0 and 4 need an amount, so the amount menu opens with the current
                    // bet text and the turn waits for it.
                    if (action == 0 || action == 4) {
                        activeMenu = GameState.openAmountMenu(adjustBet(0), 3);
                        char[][] menuText = new char[3][];
                        menuText[0] = GameContext.texts.getEntry(77);
                        menuText[1] = GameContext.texts.getEntry(78);
                        menuText[2] = GameContext.texts.getEntry(80);
                        GameState.showChoices(menuText, null, -1L);
                        return;
                    }
                    players[0].pendingChoice = action;
                }
            }

            // Records the action time that buildStatusText's idle hint counts from.
            lastInputTime = System.currentTimeMillis();
            if (tutorialMode && currentPlayer > 0) {
                players[currentPlayer].playScripted();
            } else {
                // The lesson's opponents follow the script; otherwise takeTurn plays the seat.
                players[currentPlayer].takeTurn(currentPlayer);
            }
            // When one seat is left in the hand, it wins at once.
            if (activeRoundCount == 1) {
                setMode(8);
                return;
            }

            // Lesson hooks that speak the next line at set points of rounds 1 and 2.
            if (tutorialMode && currentPlayer > 0) {
                int command = nextPlayerUntil(currentPlayer, firstPlayer);
                boolean isOtherPlayer = command == firstPlayer;
                switch (roundType) {
                    case 1:
                        if (turnCount == 0) {
                            if (turnIndex == 3) {
                                advanceScript(-1, 0);
                            } else if (isOtherPlayer) {
                                advanceScript(-1, 0);
                            }
                        }
                        break;
                    case 2:
                        if (turnCount < 0) {
                            if (turnIndex <= 2) {
                                advanceScript(-1, 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // previousPlayer keeps the actor so the next tick waits for its animation; action
            // moves to the next seat in the hand with chips, stopping at targetPlayer.
            previousPlayer = currentPlayer;
            currentPlayer = nextAlivePlayer(currentPlayer, targetPlayer);
            selectPlayer(currentPlayer);
            // Clearing every chatter time lets seats gesture again at once.
            for (int n = 0; n < playerCount; ++n) {
                players[n].nextChatterTime = 0L;
            }
            // turnIndex counts the seats that have acted since the dealer and restarts when action
            // returns to him.
            ++turnIndex;
            if (currentPlayer == firstPlayer) {
                turnIndex = 0;
            }

            // While the round is still open, the next seat begins: the human's menu comes after
            // 2.5 s (phase 2), and an opponent acts after 1.4 s.
            if (currentPlayer != targetPlayer) {
                players[currentPlayer].beginTurn();
                if (currentPlayer == 0) {
                    phase = 2;
                    setDeadline(2500);
                } else {
                    setDeadline(1400);
                }
                selectPlayer(currentPlayer);
            } else if (activeRoundCount == 1) {
                // Round closed with one player left: the payout follows.
                setMode(8);
            } else if (roundType == 3) {
                // After the last betting round, phase 1 waits 1.5 s and then opens the showdown.
                setDeadline(1500);
                ++phase;
            } else {
                // Other rounds go on to the board deal, through the discard round for types 4 and
                // 5 at their rounds; pendingBonus counts down once per round.
                if (pendingBonus > 0) {
                    --pendingBonus;
                }
                // the discard: Pineapple's after the first betting round, Crazy Pineapple's after the flop's; Lazy Pineapple has none
                setMode(gameType == 4 && roundType == 0 || gameType == 5 && roundType == 1 ? 9 : 5);
            }
        } else if (phase == 1) {
            if (deadlineReached()) {
                setMode(7);
            }
        } else if (phase == 2) {
            // Shows the human's menu after the pause; turnFlag lets the script react on the next
            // phase 0 tick.
            if (deadlineReached()) {
                showActionMenu();
                phase = 0;
                turnFlag = true;
                ++turnCount;
            }
        } else if (phase == 3) {
            // Phase 3, set by the first-round lesson hook, closes the dialog and resumes.
            GameState.dismissDialog(0);
            phase = 0;
        }
    }

    /**
     * Runs mode 1: deals the hole cards and posts the blinds.
     */
    public static void runDeal() {
        // Pause between deal steps.
        int delay = 800;
        // Dealing animation: it runs while laps remain and the small blind has been posted (phase
        // above 0). Once all laps are done, the hand panel slides up.
        if (dealRound >= holeCounts[gameType] || phase <= 0) {
            if (dealRound == holeCounts[gameType]) {
                int stop = Display.height - 51;
                if (slideY > stop) {
                    slideY -= 5;
                    if (slideY <= stop) {
                        slideY = stop;
                        return;
                    }
                }
            }
        } else if (updateFocus()) {
            // When a card lands, focus moves to the next seated seat, and passing the dealer
            // completes a lap. The last lap starts the pause and puts the panel at the bottom; the
            // human's seat has no flying card, so the loop moves past it.
            while (true) {
                if (focusPlayer == firstPlayer) {
                    ++dealRound;
                    if (dealRound == holeCounts[gameType]) {
                        setDeadline(delay);
                        slideY = Display.height;
                        break;
                    }
                }
                setFocus(nextActivePlayer(focusPlayer));
                if (focusPlayer != 0) {
                    break;
                }
            }
        }

        if (!deadlineReached()) {
            return;
        }

        // Phase 0 posts the small blind once the view is on the seat; a seat left with no chips
        // counts as bust for this hand.
        if (phase == 0) {
            if (isScrollIdle()) {
                int betIncrement = players[currentPlayer].postBlind(smallBlindAmount);
                if (players[currentPlayer].bank.amount < 1) {
                    ++bustCount;
                }
                // The posted amount goes to the pot display and to totalEarned.
                totalEarned += betIncrement;
                scoreCounter.setAmount(scoreCounter.amount + betIncrement);
                if (currentPlayer == 0) {
                    showMessage(GameContext.texts.getString(175));
                } else {
                    players[currentPlayer].say(GameContext.texts.getEntry(68), -1L, 0, 0);
                }
                setFocus(currentPlayer);
                setDeadline(delay);
                ++phase;
            }
        } else if (phase == 1) {
            // Phase 1 turns the view to the big blind's seat.
            selectPlayer(nextActivePlayer(currentPlayer));
            ++phase;
        } else if (phase == 2) {
            if (isScrollIdle()) {
                currentPlayer = nextActivePlayer(currentPlayer);
                // The big blind sets both the amount to call and the minimum raise.
                int betIncrement = players[currentPlayer].postBlind(bigBlindAmount);
                if (players[currentPlayer].bank.amount < 1) {
                    ++bustCount;
                }
                totalEarned += betIncrement;
                scoreCounter.setAmount(scoreCounter.amount + betIncrement);
                if (currentPlayer == 0) {
                    showMessage(GameContext.texts.getString(174));
                } else {
                    players[currentPlayer].say(GameContext.texts.getEntry(67), -1L, 0, 1);
                }
                currentBet = bigBlindAmount;
                betAmount = bigBlindAmount;
                setDeadline(2500);
                ++phase;
            }
        } else if (phase == 3) {
            // First to act is the next seat in the hand with chips after the big blind. It is also
            // the target, so the round closes when action comes back to it; when no other seat
            // qualifies, this returns the big blind seat itself.
            currentPlayer = nextAlivePlayer(currentPlayer, currentPlayer);
            selectPlayer(currentPlayer);
            targetPlayer = currentPlayer;
            ++phase;
        } else if (phase != 4 || slideY != Display.height - 51) {
            if (phase == 5) {
                if (previousMode == 17) {
                    setMode(previousMode);
                    phase = 1;
                } else {
                    // Scores the hands so the status shows a chance before anyone acts.
                    setMode(0);
                    scoreHands(false, false);
                }
            }
        } else {
            if (tutorialMode) {
                advanceScript(-1, 0);
            }
            ++phase;
        }
    }

    /**
     * Deals the next community cards (mode 5).
     */
    public static void runBoardDeal() {
        // Waits for the deadline and for the view to stop moving.
        if (!deadlineReached()) {
            return;
        }
        if (isScrolling()) {
            return;
        }

        if (phase == 0 && deadlineReached()) {
            // Round 1 lays three cards 350 ms apart through phase 1; later rounds lay one card and
            // skip to phase 2.
            if (roundType == 1) {
                setDeadline(250);
                ++phase;
            } else {
                Card c = cardDeck.draw();
                c.faceUp = true;
                c.selected = true;
                board.replaceCard(boardCount, c);
                ++boardCount;
                setDeadline(1200);
                phase = 2;
            }
        }

        if (phase == 1 && deadlineReached()) {
            Card c = cardDeck.draw();
            c.faceUp = true;
            c.selected = true;
            board.replaceCard(boardCount, c);
            ++boardCount;
            if (boardCount == 3) {
                setDeadline(1200);
                ++phase;
            } else {
                setDeadline(350);
            }
        }

        // Once per new set of cards: notify, let the lesson speak, and rescore every hand along
        // with the board scores.
        if (phase == 2) {
            if (!fastForward) {
                GameContext.notifyDeal();
            }
            if (tutorialMode) {
                advanceScript(-1, 0);
            }
            scoreHands(true, false);
            ++phase;
        }

        if (phase == 3 && deadlineReached()) {
            // When fewer than two seats can bet (in the hand and not bust), the board is dealt out
            // to round 3 and the showdown follows without betting.
            if (activeRoundCount - bustCount < 2) {
                if (roundType == 3) {
                    setMode(7);
                } else {
                    setMode(5);
                }
            } else {
                setMode(0);
            }
        }
    }

    /**
     * Runs the end-of-round payout (mode 8).
     */
    public static void runPayout() {
        // Phase 0 takes the assigned shares off the pot display; phase 1 credits each recipient
        // one second later.
        if (phase == 0 && deadlineReached()) {
            scoreCounter.amount -= paidOut;
            scoreCounter.refresh();
            System.gc();
            ++phase;
            setDeadline(1000);
        } else if (phase == 1) {
            if (deadlineReached()) {
                for (int n = 0; n != payoutRecipients.length; ++n) {
                    byte idx = payoutRecipients[n];
                    players[idx].bank.amount += playerPayouts[idx];
                    players[idx].bank.refresh();
                }
                setDeadline(1000);
                ++phase;
            }
        } else if (phase == 2) {
            if (deadlineReached()) {
                ++phase;
            }
        } else if (phase == 3) {
            if (deadlineReached()) {
                // Adds the hand's time to the game and session totals, updates the stats and finds
                // the bust seats.
                roundTime += System.currentTimeMillis() - roundStartTime;
                elapsedTime += roundTime;
                sessionTime += roundTime;
                GameState.updateStats();
                settleRoundEnds();
                // Only free play tracks maxScore.
                if (playMode == 0 && players[0].bank.amount > maxScore) {
                    maxScore = players[0].bank.amount;
                }
                // Play goes on while more than one seat is left or someone waits to join, the
                // human is seated, and his bank is below 1,000,000,000. A bust seat goes first
                // through mode 13, a lesson table stops at phase 4, joiners are seated through
                // mode 12, and otherwise the next hand starts.
                if ((activePlayerCount != 1 || !joiningPlayers.isEmpty())
                        && players[0].seated && players[0].bank.amount < 1000000000) {
                    if (deadPlayerIndex != -1) {
                        setMode(13);
                    } else if (tutorTable) {
                        if (tutorialMode) {
                            advanceScript(-1, 0);
                        }
                        ++phase;
                    } else if (!joiningPlayers.isEmpty()) {
                        setMode(12);
                    } else {
                        beginRound(false, false);
                    }
                } else {
                    int totalMinutes = (int) (elapsedTime / 60000L);
                    int hrs = totalMinutes / 60;
                    int mins = totalMinutes % 60;
                    // Session over: a bust human finishes one place below those left; otherwise he
                    // finishes first, unless free play still has reserve opponents.
                    if (!players[0].seated) {
                        winnerIndex = -1;
                        currentPlayer = 0;
                        previousPlayer = -1;
                        finishPlace = activePlayerCount + 1;
                        if (playMode == 1 && GameState.careerStage < 6) {
                            players[0].speak(textTable.getEntry(249), 5000);
                        }
                        GameState.showPanel(4, null, null);
                        gameOver = false;
                        PakManager.saveLog(players[0]);
                        GameState.finishSession(false);
                    } else {
                        if (playMode == 0 && reservePlayers > 0) {
                            if (deadPlayerIndex != -1) {
                                setMode(13);
                            }
                        } else {
                            finishPlace = 1;
                            GameState.showPanel(3, players[0].bank.label, null);
                            gameOver = true;
                        }
                        PakManager.saveLog(players[0]);
                        GameState.finishSession(true);
                    }
                    // Phase 4 then waits at least 3 s and for the message queue and speech to
                    // clear before mode 2; during a lesson, speech does not hold it.
                    setDeadline(3000);
                    ++phase;
                }
            }
        } else if (phase == 4 && deadlineReached() && messageQueue.size() == 0 &&
                (tutorialMode || !PakManager.isSpeaking())) {
            if (tutorialMode) {
                advanceScript(-1, 0);
            }
            setMode(2);
        }
    }

    /**
     * Reveals each remaining hand at the showdown (mode 7), then moves on to
     * the payout.
     */
    public static void runShowdown() {
        // Each tick handles one seat, and p is the seat currently revealing.
        StringBuffer sb = new StringBuffer();
        PakManager p = players[currentPlayer];
        if (phase == 0) {
            setDeadline(1000);
            ++phase;
            if (tutorialMode) {
                advanceScript(-1, 1);
            }
        }

        // A seat shows its cards when it is the human, when handToBeat does not beat it (compareTo
        // is not 1), when it always reveals, or, with revealOnTie, when it has handToBeat's hand
        // type above type 1. Otherwise it gives up its cards through showPlayerEvent type 5, which
        // takes it out of the hand.
        if (phase == 1 && deadlineReached()) {
            setDeadline(3000);
            boolean qualifies = false;
            handToBeat.commit(false);
            p.hand.commit(false);
            if (currentPlayer == 0 || handToBeat.compareTo(p.hand) != 1) {
                qualifies = true;
            } else if (p.revealAlways) {
                qualifies = true;
            } else if (p.revealOnTie && p.hand.type == handToBeat.type && handToBeat.type > 1) {
                qualifies = true;
            }

            board.clearFlags();
            p.hand.clearFlags();
            // Shown hands get their non-best cards flagged, and the message is the hand name and
            // label; a hand given up shows entry 61.
            if (qualifies) {
                p.hand.flagNonBest();
                p.hand.revealCards();
            } else {
                showPlayerEvent(5, 666);
            }

            if (qualifies) {
                TextBank.appendChars(sb, handTypeName(p.hand.type));
                TextBank.appendChars(sb, TextBank.space);
                TextBank.appendString(sb, p.hand.label);
                char[] msg = TextBank.toChars(sb);
                showMessage(p.name, msg);
            } else {
                showMessage(p.name, GameContext.texts.getEntry(61));
            }
            ++phase;
        }

        // After 3 s the next seat in the hand is shown. Once the dealer has shown, or the loop
        // reaches a folded dealer, play moves on after 0.5 s: to the payout (phase 3), or in a
        // lesson to phases 4 and 5, which mark the human's best cards first.
        if (phase == 2) {
            if (deadlineReached()) {
                if (currentPlayer == firstPlayer) {
                    phase = tutorialMode ? 4 : 3;
                    setDeadline(500);
                } else {
                    phase = 0;
                    currentPlayer = nextPlayerUntil(currentPlayer, firstPlayer);
                    if (currentPlayer == firstPlayer && !players[currentPlayer].inRound) {
                        phase = tutorialMode ? 4 : 3;
                        setDeadline(500);
                    } else {
                        selectPlayer(currentPlayer);
                    }
                }
            }
        }

        if (phase == 3 && deadlineReached()) {
            if (tutorialMode) {
                advanceScript(-1, 3);
            }
            setMode(8);
        }

        if (phase == 4 && deadlineReached()) {
            players[0].hand.commit(false);
            players[0].hand.markBest(2);
            ++phase;
            advanceScript(-1, 0);
        } else if (phase == 5) {
            if (deadlineReached()) {
                players[0].hand.commit(true);
                if (players[0].hand.type < 10) {
                    players[0].hand.markBest(3);
                }
                phase = 3;
                advanceScript(-1, 0);
            }
        }
    }

    public static void runAddPlayer() {
        if (!deadlineReached()) {
            return;
        }

        // Seats one queued player every 1.5 s in the first free seat and moves the view to him;
        // with no free seat, the player is taken off the queue unseated. An empty queue starts the
        // next hand.
        if (phase == 0) {
            if (!joiningPlayers.isEmpty()) {
                PakManager nextJoin = (PakManager) joiningPlayers.firstElement();
                joiningPlayers.removeElementAt(0);
                int slot = findFreePlayer();
                if (slot >= 0) {
                    if (nextJoin.avatar == null) {
                        nextJoin.createAvatar();
                    }
                    nextJoin.posX = seatX(slot);
                    nextJoin.posY = seatY(slot);
                    nextJoin.avatar.posY = nextJoin.posY;
                    ++activePlayerCount;
                    players[slot] = nextJoin;
                    setScrollTarget(nextJoin.posX);
                    showMessage(GameContext.texts.getEntry(69), nextJoin.name);
                    setDeadline(1500);
                }
            } else {
                beginRound(false, false);
            }
        }

        if (phase == 1) {
            if (GameState.ready) {
                return;
            }
            setMode(13);
        }
    }

    public static void runRemovePlayer() {
        if (!deadlineReached()) {
            return;
        }

        // Phase 0 leaves 3 s for the farewell started by setMode(13).
        if (phase == 0) {
            setDeadline(3000);
            ++phase;
        } else if (phase == 1) {
            System.gc();
            // characterId -1 stops drawScene and drawPlayer from drawing the seat.
            players[deadPlayerIndex].characterId = -1;
            // In free play a reserve opponent is queued; the count is checked before it goes down.
            if (playMode == 0 && reservePlayers-- > 0) {
                addPlayerSlot(null);
            }
            // Any other bust seat still showing a character gets its own pass through mode 13;
            // after that, queued players join, and then a new hand starts.
            int nextPlayer = -1;
            for (int n = 1; n < playerCount; ++n) {
                if (!players[n].seated && players[n].characterId >= 0) {
                    nextPlayer = n;
                    break;
                }
            }
            if (nextPlayer >= 0) {
                deadPlayerIndex = nextPlayer;
                setMode(13);
                return;
            }
            if (!joiningPlayers.isEmpty()) {
                setMode(12);
                return;
            }
            beginRound(false, false);
        }
    }

    public static void runSplitPayout() {
        if (!deadlineReached()) {
            return;
        }

        // Recipient being paid: phase 0 shows his share once the view rests on him, and phase 1,
        // 1.25 s later, moves it from the pot to his bank.
        byte idx = payoutRecipients[payoutIndex];
        PakManager p = players[idx];
        if (phase == 0) {
            if (isScrollIdle()) {
                GameState.showPanel(2, p.name, formatLongMoney(playerPayouts[idx]));
                setDeadline(1250);
                ++phase;
            }
        } else if (phase == 1) {
            scoreCounter.amount -= playerPayouts[idx];
            scoreCounter.refresh();
            p.bank.amount += playerPayouts[idx];
            p.bank.refresh();
            ++payoutIndex;
            // After the last recipient, mode is set directly instead of through setMode, whose
            // mode-8 entry would share out the pot again; phase 2 skips runPayout's crediting,
            // which is already done here.
            if (payoutIndex == payoutRecipients.length) {
                mode = 8;
                phase = 2;
            } else {
                selectPlayer(payoutRecipients[payoutIndex]);
                phase = 0;
            }
        }
    }

    /**
     * Runs the attract mode (mode 15).
     */
    public static void runAttractMode() {
        if (!deadlineReached()) {
            return;
        }

        // Centres the view on the human once; later ticks do nothing here.
        if (phase == 0) {
            selectPlayer(0);
            ++phase;
        } else if (Display.isKeyHeld(GameState.FIRE)) {
            return;
        }
    }

    /**
     * Per-tick callback; delegates to tickMode.
     */
    public static void tick() {
        tickMode(mode);
    }

    private static void tickMode(int activeMode) {
        // Every tick first scrolls, runs effects and updates each seat, even while an overlay
        // blocks input.
        updateScroll();
        ImageEffect.updateAll();
        for (int i = 0; i < playerCount; ++i) {
            players[i].update();
            // Idle opponents other than the last actor may gesture once their chatter time has
            // passed. Each draw succeeds with (100 - threshold) percent: 1 on the human's turn, 5
            // on an opponent's, 35 for a folded seat. Gesture 7 needs i above 1 and the actor to
            // be the human or a seat below i; gesture 8 needs i below 5 and the actor to be the
            // human or a seat above i; failing both, a seat in the hand may use 9.
            if (i != 0 && i != previousPlayer && players[i].seated && !players[i].isAnimating()
                    && System.currentTimeMillis() > players[i].nextChatterTime) {
                int threshold = 99;
                if (currentPlayer != 0) {
                    threshold = 95;
                }
                if (!players[i].inRound) {
                    threshold = 65;
                }
                if (currentPlayer >= i && currentPlayer != 0 || i <= 1 || randomInt(100) < threshold) {
                    if (currentPlayer <= i && currentPlayer != 0 || i >= 5 || randomInt(100) < threshold) {
                        if (players[i].inRound && randomInt(100) >= threshold) {
                            players[i].gesture(9);
                        }
                    } else {
                        players[i].gesture(8);
                    }
                } else {
                    players[i].gesture(7);
                }
            }
        }

        // Outside modes 7, 8 and 20, with no speech playing, the seat to act says a random line
        // about once per 500 ticks.
        if (!PakManager.isSpeaking() && mode != 20 && mode != 7 && mode != 8 && randomInt(500) == 42) {
            players[currentPlayer].speak(players[currentPlayer].chatter(-1), 3000);
        }
        // While an overlay is up, input and the mode runners wait.
        if (GameState.isOverlayActive()) {
            return;
        }

        keyHeldFire = Display.isKeyHeld(GameState.FIRE);
        keyHeldDown = Display.isKeyHeld(GameState.DOWN);
        keyHeldUp = Display.isKeyHeld(GameState.UP);
        keyHeldSelect = Display.isKeyHeld(GameState.SELECT);
        keyHeldBack = Display.isKeyHeld(GameState.BACK);
        // BACK cycles the status item when no menu is open, and the local flag is cleared after
        // use.
        if (keyHeldBack && activeMenu == null) {
            ++statusItem;
            if (statusItem > 4) {
                resetStatus();
            }
            keyHeldBack = false;
        }

        // LEFT and RIGHT jump the view between seats 1, 3 and 5.
        if (Display.isKeyHeld(GameState.LEFT)) {
            int p = -1;
            if (selectedIndex > 3) {
                p = 3;
            } else if (selectedIndex > 1) {
                p = 1;
            }
            if (p != -1) {
                selectPlayer(p);
            }
        } else if (Display.isKeyHeld(GameState.RIGHT)) {
            int p = -1;
            if (selectedIndex < 3) {
                p = 3;
            } else if (selectedIndex < 5) {
                p = 5;
            }
            if (p != -1) {
                selectPlayer(p);
            }
        }

        if (activeMode == 16) {
            runSplitPayout();
        } else if (activeMode == 15) {
            runAttractMode();
        }

        if (activeMode == 13) {
            runRemovePlayer();
        }
        if (activeMode == 12) {
            runAddPlayer();
        }

        if (activeMode == 1) {
            runDeal();
        } else if (activeMode == 9) {
            runDiscard();
        }

        // Mode 11 shows the new blinds until its deadline, then starts the hand that is already
        // prepared.
        if (activeMode == 11) {
            if (deadlineReached()) {
                beginRound(false, true);
            }
            return;
        }
        if (activeMode == 0) {
            // Betting steps every tick on the human's turn and after the deadline otherwise, in
            // both cases only with the view at rest; fast-forward skips both waits.
            if (fastForward || ((deadlineReached() || currentPlayer == 0) && isScrollIdle())) {
                runMainTurn();
                // Career challenge 4: against character 9 holding under a quarter of startingBank,
                // while winRate exceeds three quarters of GameState.winPercent, a quarter of the
                // human's bank goes to that seat once, and the challenge moves to 2. For example,
                // a bank of 8000 gives up 2000.
                if (playMode == 1 && players[currentPlayer].characterId == 9
                        && GameState.challengeStates[4] == 1
                        && players[currentPlayer].bank.amount < startingBank >> 2
                        && winRate > GameState.winPercent * 75 / 100) {
                    int t = players[0].bank.amount >> 2;
                    players[currentPlayer].bank.amount += players[0].bank.take(t);
                    players[currentPlayer].bank.refresh();
                    GameState.challengeStates[4] = 2;
                }
            }
        }

        if (activeMode == 7) {
            runShowdown();
        }
        if (activeMode == 5) {
            runBoardDeal();
        }
        // The checks from here read the live mode, so when a runner earlier in this tick switched
        // to 8, 17, 18, 19 or 20, that mode's runner is called in the same tick.
        if (mode == 8) {
            runPayout();
        }
        if (mode == 17) {
            runQuickHand();
        }
        if (mode == 18) {
            runStage();
        }
        if (mode == 19) {
            advanceTutorial();
        }
        if (mode == 20) {
            noop();
        }
    }

    /**
     * Lowest unseated opponent seat, or -1 when all are taken.
     */
    public static int findFreePlayer() {
        for (int n = 1; n < playerCount; ++n) {
            if (!players[n].seated) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Queues a player to join; with null a new one is created with the
     * average stack of the seated players.
     */
    public static void addPlayerSlot(PakManager newPlayer) {
        // With null, a new opponent is made on a free character slot, which is reserved first when
        // one is found.
        if (newPlayer == null) {
            int newSlot = PakManager.findFreeSlot();
            if (newSlot >= 0) {
                PakManager.reserveSlot(newSlot);
            }
            newPlayer = new PakManager(1, newSlot, 0, 0, false);
            // The stake is the mean bank of the seated players, at most 1,000,000 and at least
            // ScoreCounter.minBank; banks of 3000, 5000 and 1000 give 3000.
            int wallet = 0;
            for (int i = 0; i < playerCount; ++i) {
                if (players[i].seated) {
                    wallet += players[i].bank.amount;
                }
            }
            int avg = wallet / activePlayerCount;
            if (avg > 1000000) {
                avg = 1000000;
            }
            newPlayer.bank.amount = avg > ScoreCounter.minBank ? avg : ScoreCounter.minBank;
            newPlayer.bank.refresh();
        }
        // The player joins later, when runAddPlayer finds him a seat.
        joiningPlayers.addElement(newPlayer);
    }

    /**
     * Adjusts the bet being chosen from the pressed keys and returns it with
     * arrows showing in which directions it can still change.
     */
    public static char[] adjustBet(int key) {
        // Only the first of UP, DOWN, BACK and SELECT in the key mask counts: UP adds one step,
        // DOWN takes one off, BACK adds four, and SELECT puts in the whole bank. Any of them
        // repaints.
        if ((key & (GameState.UP | GameState.DOWN | GameState.SELECT | GameState.BACK)) != 0) {
            if ((key & GameState.UP) != 0) {
                sessionTotal += betAmount;
            } else if ((key & GameState.DOWN) != 0) {
                sessionTotal -= betAmount;
            } else if ((key & GameState.BACK) != 0) {
                sessionTotal += betAmount * 4;
            } else if ((key & GameState.SELECT) != 0) {
                sessionTotal = players[0].bank.amount;
            }
            Display.repaint();
        }
        // A key of 0 only clamps and formats, which is how runMainTurn builds the menu's first
        // text.
        sessionTotal = clampScroll(sessionTotal);
        boolean arrowL = false;
        boolean arrowR = false;
        // Arrows appear only where one more step would still change the amount after clamping, so
        // at the floor there is no left arrow and at all-in no right one.
        if (clampScroll(sessionTotal - betAmount) < sessionTotal) {
            arrowL = true;
        }
        if (clampScroll(sessionTotal + betAmount) > sessionTotal) {
            arrowR = true;
        }
        // For example, 200 with both arrows reads "< $200 >" when the sign goes before the number.
        StringBuffer sp = new StringBuffer(formatMoney(sessionTotal));
        if (arrowL) {
            TextBank.prependString("< ", sp);
        }
        if (arrowR) {
            TextBank.appendString(sp, " >");
        }
        return TextBank.toChars(sp);
    }

    /**
     * Formats the amount that roundBetValue maps from a small index.
     */
    public static char[] formatAmount(int raw) {
        return TextBank.toChars(new StringBuffer(formatMoney(roundBetValue(raw))));
    }

    /**
     * Reads n, capped at 49, as a tens digit that picks a power from powersOfTen and a units digit
     * that multiplies it: 25 gives 5 * 10000 = 50000, and 13 gives 3000. A units digit of 0 from
     * 10 up is bumped to 1, so 20 gives 1 * 10000 instead of 0; below 10 the result is n * 100.
     */
    public static int roundBetValue(int n) {
        if (n > 49) {
            n = 49;
        }
        if (n >= 10 && n % 10 == 0) {
            ++n;
        }
        int tens = n / 10;
        return (n - tens * 10) * powersOfTen[tens];
    }

    /**
     * The next blind level: at bonusState 0, blinds of 25 or more go up by half, otherwise they
     * double, and snapBet then rounds. At bonusState 1, 30 doubles to 60 and rounds to 50; at
     * bonusState 0 it rises to 45 and rounds to 50.
     */
    public static int scaleBet(int bet) {
        int result;
        if (bonusState == 0 && bet >= 25) {
            result = bet + (bet >> 1);
        } else {
            result = bet << 1;
        }
        return snapBet(result);
    }

    /**
     * Multiples of 25 stay as they are.
     */
    public static int snapBet(int n) {
        if (n / 25 * 25 == n) {
            return n;
        }
        // Divides by 10 until the leading part is at most 100, keeping the scale in d, then picks
        // a step from that part: 50 above 75, 25 from 40, 10 above 25, 5 from 10, else 2.
        int d = 1;
        int work = n;
        while (work > 100) {
            work /= 10;
            d *= 10;
        }
        int s;
        if (work > 75) {
            s = 50;
        } else if (work >= 40) {
            s = 25;
        } else if (work > 25) {
            s = 10;
        } else if (work >= 10) {
            s = 5;
        } else {
            s = 2;
        }
        // Rounds half up to a multiple of step times scale: 1234 leads with 12 at scale 100,
        // giving unit 500 and (1234 + 250) / 500 * 500 = 1000; 12 gives unit 5 and rounds to 10.
        int unit = s * d;
        return (n + (unit >> 1)) / unit * unit;
    }

    public static void showPlayerEvent(int eventType, int event) {
        // Records the event as the seat's last action, shows a label and applies the chips; for
        // types 0, 3 and 4, event is the amount.
        players[currentPlayer].lastAction = eventType;
        StringBuffer sb = new StringBuffer();
        char[] lb;

        // Types 0 and 4 put in event chips, raise currentBet by that amount and make this seat the
        // target, so every other seat must act again; type 4 also counts in dealCount. Type 3 adds
        // to the pot only. Amount labels wider than sectionWidth drop the number.
        if (eventType == 0) {
            TextBank.appendChars(sb, GameContext.texts.getEntry(57));
            TextBank.appendString(sb, " ");
            TextBank.appendChars(sb, formatLongMoney(event));
            lb = TextBank.toChars(sb);
            if (GameContext.font.measureWidth(lb, 0, lb.length) > sectionWidth) {
                lb = GameContext.texts.getEntry(57);
            }
            players[currentPlayer].say(lb, -1L, 0, 5);
            if (!PakManager.isSpeaking()) {
                if (randomInt(100) > 75) {
                    players[currentPlayer].speak(players[currentPlayer].chatter(0), 3000);
                }
            }
            targetPlayer = currentPlayer;
            currentBet += event;
            totalEarned += event;
            scoreCounter.setAmount(scoreCounter.amount + event);
        } else if (eventType == 1) {
            players[currentPlayer].say(GameContext.texts.getEntry(65), 3000L, 0, 2);
            if (!PakManager.isSpeaking()) {
                if (randomInt(100) > 85) {
                    players[currentPlayer].speak(players[currentPlayer].chatter(2), 3000);
                }
            }
        } else if (eventType == 5) {
            // Type 5 gives up the hand at the showdown: the seat leaves the round with its cards
            // face down, and the no-chips check below is skipped.
            --activeRoundCount;
            players[currentPlayer].say(GameContext.texts.getEntry(61), -1L, 0, 8);
            for (int i = 0; i < players[currentPlayer].hand.cards.size(); ++i) {
                players[currentPlayer].hand.getCard(i).faceUp = false;
            }
            players[currentPlayer].inRound = false;
        } else if (eventType == 2) {
            // Type 2 also leaves the hand; for the human it sets GameState's phase instead of a
            // speech label.
            --activeRoundCount;
            if (currentPlayer != 0) {
                players[currentPlayer].say(GameContext.texts.getEntry(64), -1L, 1, 3);
                if (!PakManager.isSpeaking()) {
                    if (randomInt(100) > 80) {
                        players[currentPlayer].speak(players[currentPlayer].chatter(3), 3000);
                    }
                }
            } else {
                GameState.setPhase(1, -1);
            }
            for (int i = 0; i < players[currentPlayer].hand.cards.size(); ++i) {
                players[currentPlayer].hand.getCard(i).faceUp = false;
            }
            players[currentPlayer].inRound = false;
        } else if (eventType == 3) {
            TextBank.appendChars(sb, GameContext.texts.getEntry(59));
            TextBank.appendString(sb, " ");
            TextBank.appendChars(sb, formatLongMoney(event));
            lb = TextBank.toChars(sb);
            if (GameContext.font.measureWidth(lb, 0, lb.length) > sectionWidth) {
                lb = GameContext.texts.getEntry(59);
            }
            players[currentPlayer].say(lb, -1L, 0, 4);
            totalEarned += event;
            scoreCounter.setAmount(scoreCounter.amount + event);
        } else if (eventType == 4) {
            TextBank.appendChars(sb, GameContext.texts.getEntry(58));
            TextBank.appendString(sb, " ");
            TextBank.appendChars(sb, formatLongMoney(event));
            lb = TextBank.toChars(sb);
            if (GameContext.font.measureWidth(lb, 0, lb.length) > sectionWidth) {
                lb = GameContext.texts.getEntry(58);
            }
            players[currentPlayer].say(lb, -1L, 0, 6);
            if (!PakManager.isSpeaking()) {
                if (randomInt(100) > 60) {
                    players[currentPlayer].speak(players[currentPlayer].chatter(0), 3000);
                }
            }
            targetPlayer = currentPlayer;
            currentBet += event;
            totalEarned += event;
            scoreCounter.setAmount(scoreCounter.amount + event);
            ++dealCount;
        }
        // A seat whose action leaves it with no chips shows the entry 60 label and counts as bust
        // for this hand.
        if (eventType != 5 && players[currentPlayer].bank.amount == 0) {
            ++bustCount;
            players[currentPlayer].say(GameContext.texts.getEntry(60), -1L, 0, 7);
            if (!PakManager.isSpeaking()) {
                if (randomInt(100) > 50) {
                    players[currentPlayer].speak(players[currentPlayer].chatter(1), 3000);
                }
            }
        }
    }

    /**
     * The human sits at a quarter of the screen width; the other seats come from seatPositions.
     */
    public static int seatX(int slot) {
        if (slot == 0) {
            return Display.width >> 2;
        }
        return seatPositions[slot - 1][0];
    }

    public static int seatY(int slot) {
        if (slot == 0) {
            return humanY;
        }
        return seatPositions[slot - 1][1];
    }

    /**
     * Next seated seat after n, wrapping at playerCount; at least one seat must be seated or the
     * loop does not end.
     */
    private static int nextActivePlayer(int n) {
        do {
            ++n;
            if (n == playerCount) {
                n = 0;
            }
        } while (!players[n].seated);
        return n;
    }

    /**
     * Next seat still in the hand after n, wrapping; it returns stop on reaching it even if that
     * seat has folded. With six seats, n 4 and stop 2, where seats 5 and 0 have folded and seat 1
     * is in play, it returns 1.
     */
    public static int nextPlayerUntil(int n, int stop) {
        do {
            ++n;
            if (n == playerCount) {
                n = 0;
            }
        } while (n != stop && !players[n].inRound);
        return n;
    }

    /**
     * Like nextPlayerUntil, but it also skips seats with no chips; exclude is where the search
     * stops, and -1 never stops it early.
     */
    private static int nextAlivePlayer(int n, int exclude) {
        do {
            ++n;
            if (n == playerCount) {
                n = 0;
            }
        } while (n != exclude && (!players[n].inRound || players[n].bank.amount <= 0));
        return n;
    }

    /**
     * Builds the action menu for the human player's turn.
     */
    private static void showActionMenu() {
        // Entry 0 is entry 64's text. Entry 1 is entry 65 when choices[1] is 1, otherwise entry 59
        // with the amount to call, or entry 60 when the call takes the whole bank. Entry 2 names
        // the amount action with a trailing ellipsis and is null for other choices.
        char[][] menuLabels = new char[3][];
        menuLabels[0] = GameContext.texts.getEntry(64);
        if (PakManager.choices[1] == 1) {
            menuLabels[1] = GameContext.texts.getEntry(65);
        } else {
            int toCall = currentBet - players[currentPlayer].stake;
            if (toCall >= players[0].bank.amount) {
                menuLabels[1] = GameContext.texts.getEntry(60);
            } else {
                menuLabels[1] = TextBank.concatChars(GameContext.texts.getEntry(59),
                        TextBank.concatChars(TextBank.space, formatMoneyChars(toCall)));
            }
        }
        if (PakManager.choices[2] == 0) {
            menuLabels[2] = TextBank.concatChars(GameContext.texts.getEntry(57), "...".toCharArray());
        } else if (PakManager.choices[2] == 4) {
            menuLabels[2] = TextBank.concatChars(GameContext.texts.getEntry(58), "...".toCharArray());
        } else {
            menuLabels[2] = null;
        }
        // The menu opens with its middle entry selected.
        MenuItem menu = GameState.openMenu(menuLabels, 2);
        menu.setSelected(1);
    }

    /**
     * Types 0 to 9 read text entries counting down from 54, so type 9 reads entry 45; types from
     * 10 have no name.
     */
    public static char[] handTypeName(int type) {
        if (type < 10) {
            return GameContext.texts.getEntry(54 - type);
        }
        return null;
    }

    /**
     * Below 9999 the amount is printed without separators.
     */
    public static String formatMoney(int n) {
        if (n < 9999) {
            return suffixBeforeNumber[GameContext.language] ? n + "$" : "$" + n;
        }
        String sep = thousandsSeparators[GameContext.language];
        StringBuffer sb = new StringBuffer("" + n);
        // Separators go in leftward, starting three digits before the end: 1234567 has them
        // inserted at 4 and then at 1, giving 1,234,567 with ',' as separator, and 9999 itself
        // becomes 9,999.
        for (int i = sb.length() - 1 - 2; i > 0; i -= 3) {
            sb.insert(i, sep);
        }
        if (suffixBeforeNumber[GameContext.language]) {
            sb.append("$");
        } else {
            sb.insert(0, "$");
        }
        return sb.toString();
    }

    /**
     * Amounts from a million use the abbreviated form.
     */
    public static char[] formatMoneyChars(int n) {
        if (n >= 1000000) {
            return formatLongMoney(n);
        }
        return formatMoney(n).toCharArray();
    }

    /**
     * Rounds half up for non-negative values: (250, 100) gives 3.
     */
    public static int divideRounded(long value, long divisor) {
        return (int) ((value + (divisor >> 1)) / divisor);
    }

    /**
     * Builds the text in the shared TextBank.buffer and returns it as chars; from 10000 up the
     * number is abbreviated, with one decimal for K and two for M and B.
     */
    public static char[] formatLongMoney(long amount) {
        String decSep = thousandsSuffixes[GameContext.language];
        StringBuffer sb = TextBank.buffer;
        TextBank.clearStringBuffer(sb);
        if (!suffixBeforeNumber[GameContext.language]) {
            sb.insert(0, "$");
        }
        if (amount < 10000L) {
            TextBank.appendLong(sb, amount);
        } else if (amount < 1000000L) {
            // The +50 rounds to the nearest hundred before the split: 12345 gives 12 and 3,
            // printed 12.3K, and 12960 gives 13 and 0, printed 13.0K.
            TextBank.appendLong(sb, (amount + 50L) / 1000L);
            TextBank.appendString(sb, decSep);
            TextBank.appendLong(sb, divideRounded(amount % 1000L, 100L) % 10);
            TextBank.appendString(sb, "K");
        } else if (amount < 1000000000L) {
            // Millions round at 5000: 2345678 gives 2 and 350678 / 10000 = 35, printed 2.35M;
            // hundredths below 10 get a leading 0, so 1050000 prints 1.05M.
            TextBank.appendLong(sb, (amount + 5000L) / 1000000L);
            TextBank.appendString(sb, decSep);
            int millions = (int) ((amount + 5000L) % 1000000L);
            if (millions / 10000 < 10) {
                TextBank.appendString(sb, "0");
            }
            TextBank.appendLong(sb, millions / 10000);
            TextBank.appendString(sb, "M");
        } else {
            // Billions are capped at 999,999,000,000 and rounded in the same way.
            if (amount >= 1000000000000L) {
                amount = 999999000000L;
            }
            TextBank.appendLong(sb, (amount + 5000000L) / 1000000000L);
            TextBank.appendString(sb, decSep);
            int billions = (int) ((amount + 5000000L) % 1000000000L);
            if (billions / 10000000 < 10) {
                TextBank.appendString(sb, "0");
            }
            TextBank.appendLong(sb, billions / 10000000);
            TextBank.appendString(sb, "B");
        }
        if (suffixBeforeNumber[GameContext.language]) {
            sb.append("$");
        }
        return TextBank.toChars(sb);
    }

    /**
     * Initialises all session state for a fresh match, or keeps the loaded
     * players when a saved game is resumed.
     */
    public static void prepareRound(boolean allowResume, boolean setupBetting, byte[] gameMode) {
        boolean resume = false;
        // The view jumps to the left end before the table is built.
        startScroll(0);
        attractMode = false;
        mapWidth = 480;
        playerCount = 6;

        bgMode = 0;
        PakManager.chance(0);
        PakManager.setTitle(GameContext.title);

        // playMode 2 marks a lesson table: play continues as free play, and pendingInit turns the
        // lesson on at the next prepareRoundCheck.
        if (playMode == 2) {
            playMode = 0;
            tutorTable = true;
            pendingInit = true;
        } else {
            tutorialMode = false;
            tutorTable = false;
        }
        GameState.sessionFlag = false;
        GameState.roundFlag = false;
        // Career play uses gameMode[3] as the variant unless the default type is asked for.
        if (playMode == 1) {
            if (defaultGameType) {
                gameType = 0;
            } else {
                gameType = gameMode[3];
            }
        }

        // A saved game is resumed only outside lessons, when allowed and when GameState.canStart
        // agrees; the loaded players and blinds are then kept.
        if (!tutorialMode && allowResume && GameState.canStart()) {
            resume = true;
        }

        board = new Hand(5);
        if (!resume) {
            startingBank = ScoreCounter.minBank;
            activePlayerCount = 0;
            maxScore = 0;
            // Career play takes the starting bank from GameState.bankOptions at gameMode[4];
            // otherwise it is ScoreCounter.minBank.
            if (playMode == 1) {
                startingBank = GameState.bankOptions[gameMode[4]];
            }
            int playerMax;
            // playerMax counts the seats in use, including the human. Free play caps
            // playerSlotCount at 6 and holds the rest in reservePlayers, so 8 gives 6 and 2;
            // career play reads gameMode[2].
            if (playMode == 0) {
                playerMax = playerSlotCount > 6 ? 6 : playerSlotCount;
                reservePlayers = playerSlotCount - playerMax;
            } else {
                playerMax = gameMode[2];
            }

            players = new PakManager[playerCount];
            if (playMode != 1) {
                PakManager.clearAll();
            }
            PakManager.clearSlots();

            for (int i = players.length - 1; i >= 1; --i) {
                players[i] = null;
            }

            System.gc();
            Thread.yield();
            // wi maps each seat to a character slot, with -1 meaning none chosen.
            int[] wi = new int[playerCount];
            for (int i = 1; i < playerCount; ++i) {
                wi[i] = -1;
            }

            // Seats are filled in playerOrder. For the first four, gameMode[5] onward can choose
            // the character; a negative value lets free play pick a free slot and makes career
            // play pass -1.
            for (int i = 1; i < playerMax; ++i) {
                byte pos = playerOrder[i - 1];
                int filter = -1;
                if (i <= 4) {
                    filter = gameMode[5 + i - 1];
                }
                if (filter < 0) {
                    if (playMode != 1) {
                        int x = PakManager.findFreeSlot();
                        if (x >= 0) {
                            PakManager.reserveSlot(x);
                        }
                        wi[pos] = x;
                    } else {
                        wi[pos] = -1;
                    }
                } else {
                    wi[pos] = filter;
                    PakManager.reserveSlot(filter);
                }
            }

            // Every seat gets a new opponent object except seat 0, which reuses basePlayer; each
            // starts seated with startingBank.
            for (int playing = 0; playing < playerCount; ++playing) {
                PakManager np;
                if (playing > 0) {
                    np = new PakManager(1, wi[playing], seatX(playing), seatY(playing), false);
                } else if (basePlayer != null) {
                    np = basePlayer;
                } else {
                    basePlayer = new PakManager(0, -1, seatX(0), seatY(0), false);
                    np = basePlayer;
                }
                np.soloWins = 0;
                np.seated = true;
                np.bank.amount = startingBank;
                np.bank.refresh();
                players[playing] = np;
                ++activePlayerCount;
            }

            // Seats beyond playerMax, again in playerOrder, are emptied and taken out of play.
            if (playerMax < 6) {
                for (int i = 1; i < playerCount; ++i) {
                    if (i >= playerMax) {
                        byte pos = playerOrder[i - 1];
                        PakManager p = players[pos];
                        p.bank.amount = 0;
                        p.bank.refresh();
                        p.eliminate();
                        p.characterId = -1;
                        --activePlayerCount;
                    }
                }
            }
        }

        // The map width is twice the table image, matching the two copies drawScene draws, and the
        // map height adds 182 because the table is drawn from y 182.
        layerPositions[0] = (short) (backgroundImage.getWidth() << 1);
        layerPositions[1] = (short) parallaxLayer.getFrameWidth(0);
        mapHeight = 182 + backgroundImage.getHeight();
        playerCount = players.length;
        joiningPlayers.removeAllElements();
        // the hands of this game (since the continue, when resumed): the blinds' rise and the career's rates count them
        roundNumber = 0;
        players[0].newGame();

        // A new game resets the timers, the dealer and the pot. The small blind is startingBank /
        // 80 rounded by snapBet, so 1000 gives 12, rounded to 10, with a big blind of 20.
        if (!resume) {
            elapsedTime = 0L;
            sessionTime = 0L;
            firstPlayer = 0;
            scoreCounter = new ScoreCounter(0);
            bonusState = 1;
            smallBlindAmount = snapBet(startingBank / 80);
            bigBlindAmount = smallBlindAmount << 1;
        }
        // ScoreCounter's step follows the big blind, for new and resumed games alike.
        ScoreCounter.setStep(bigBlindAmount);
        GameContext.menuOpen = false;
        initialized = true;
        betConfirmed = false;
    }

    public static boolean isPotLimit() {
        return potLimit && playMode != 1;
    }

    /**
     * Identifies players who have gone bust.
     */
    public static void settleRoundEnds() {
        // Any seated seat at zero chips is eliminated; the first one found is kept for mode 13.
        deadPlayerIndex = -1;
        for (int i = 0; i != playerCount; ++i) {
            if (players[i].seated && players[i].bank.amount == 0) {
                if (playMode == 1) {
                    // In career play a bust human with rescues left is refilled to startingBank
                    // instead, with a 5 s pause.
                    if (i == 0 && GameState.rescueCount > 0) {
                        players[i].speak(GameContext.texts.getEntry(258), 5000);
                        players[i].bank.setAmount(startingBank);
                        --GameState.rescueCount;
                        setDeadline(5000);
                        continue;
                    }
                    // Career challenges 0 and 1 are completed when character 5 or character 11
                    // goes bust in a hand the human won.
                    if (GameState.challengeStates[0] == 1 && players[i].characterId == 5 && humanWon) {
                        GameState.challengeStates[0] = 2;
                    } else if (GameState.challengeStates[1] == 1 && players[i].characterId == 11 && humanWon) {
                        GameState.challengeStates[1] = 2;
                    }
                }

                players[i].eliminate();
                --activePlayerCount;
                if (deadPlayerIndex == -1) {
                    deadPlayerIndex = i;
                }
            }
        }
    }

    /**
     * Starts the card-dealing animation toward the given player.
     */
    public static void setFocus(int idx) {
        // Focus on the human sets no flight. For other seats the card starts at the pile, at the
        // map centre 32 pixels above the bottom, and heads for a point 100 pixels below the seat's
        // y.
        focusPlayer = idx;
        if (idx == 0) {
            return;
        }
        dealY = mapHeight - 32;
        dealX = mapWidth >> 1;
        dealTargetX = players[focusPlayer].posX;
        dealTargetY = players[focusPlayer].posY + 100;
        updateFocus();
    }

    /**
     * Advances one frame of the dealing animation; returns true once the
     * card has arrived.
     */
    public static boolean updateFocus() {
        if (dealY > dealTargetY) {
            // Each call moves the card 18 pixels up and shifts x by the matching share of the
            // horizontal gap, keeping a straight line; 174 pixels left horizontally and 180
            // vertically moves x by 17. dealFrame counts 0 to 3 over quarters of the path.
            dealX += (dealX - dealTargetX) * 18 / (dealTargetY - dealY);
            dealY -= 18;
            int step = (mapHeight - 32 - dealTargetY) / 4;
            dealFrame = 3 - (dealY - dealTargetY) / step;
            return false;
        }
        dealY = dealTargetY;
        return true;
    }

    /**
     * Returns the status text to automatic cycling.
     */
    public static void resetStatus() {
        statusItem = 0;
        statusTime = System.currentTimeMillis();
        statusStep = 1;
    }

    /**
     * Builds the status text shown in the corner of the screen.
     */
    public static char[] buildStatusText() {
        char[] text = null;
        // Nothing is shown from mode 7 on.
        if (mode >= 7) {
            return text;
        }

        int item = statusItem;
        long current = System.currentTimeMillis();
        // Item 0 rotates through 1, 2 and 3 every 5 s, or shows hint 5 when the human has not
        // acted for 10 s on his betting turn.
        if (item == 0) {
            if (mode == 0 && currentPlayer == 0 && current >= lastInputTime + 10000L) {
                item = 5;
            } else {
                if (current >= statusTime + 5000L) {
                    ++statusStep;
                    if (statusStep > 3) {
                        statusStep = 1;
                    }
                    statusTime = current;
                }
                item = statusStep;
            }
        }

        StringBuffer sp = textBuffer;
        TextBank.clearStringBuffer(sp);
        // 1 is the win chance; 2 is the human's hand name and label; 3 is the pot against his
        // contribution, where 300 against 50 gives 6 : 1 by integer division; 4 is a set text; 5
        // is the amount to call, or a two-line text when there is none.
        switch (item) {
            case 1:
                if (winChance > 0) {
                    TextBank.appendChars(sp, GameContext.texts.getEntry(86));
                    TextBank.appendString(sp, " - ");
                    TextBank.appendString(sp, winChance + "%");
                }
                break;
            case 2:
                TextBank.appendChars(sp, GameContext.texts.getEntry(70));
                TextBank.appendString(sp, ":\n");
                String stat = players[0].hand.label;
                if (stat != null) {
                    TextBank.appendChars(sp, handTypeName(players[0].hand.type));
                    TextBank.appendChars(sp, TextBank.space);
                    TextBank.appendString(sp, stat);
                }
                break;
            case 3:
                TextBank.appendChars(sp, GameContext.texts.getEntry(72));
                if (players[0].contribution > 0) {
                    int ch = scoreCounter.amount / players[0].contribution;
                    TextBank.appendString(sp, " - ");
                    TextBank.appendString(sp, ch + " : 1");
                } else {
                    TextBank.appendString(sp, " - 0 : 0");
                }
                break;
            case 4:
                TextBank.appendChars(sp, GameContext.texts.getEntry(81));
                break;
            case 5:
                int up = currentBet - players[0].stake;
                if (up > 0) {
                    TextBank.appendChars(sp, GameContext.texts.getEntry(84));
                    TextBank.appendChars(sp, TextBank.space);
                    TextBank.appendChars(sp, formatLongMoney(up));
                    TextBank.appendChars(sp, GameContext.texts.getEntry(85));
                } else {
                    TextBank.appendChars(sp, GameContext.texts.getEntry(82));
                    TextBank.appendString(sp, "\n");
                    TextBank.appendChars(sp, GameContext.texts.getEntry(83));
                }
                break;
            default:
                break;
        }
        return TextBank.toChars(sp);
    }

    /**
     * Both overloads show a two-line message for 2.4 s.
     */
    public static void showMessage(String msg) {
        GameState.showTimed(msg.toCharArray(), null, 2400L);
    }

    public static void showMessage(char[] line0, char[] line1) {
        GameState.showTimed(line0, line1, 2400L);
    }

    /**
     * Copies text up to its first NUL, then adds entry 62 and the amount; a negative amount leaves
     * only the word, which is how setMode(8) uses it with -1. Null or empty text comes back
     * unchanged.
     */
    public static char[] appendAmount(char[] text, int amount) {
        if (text == null || text[0] == '\0') {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        sb.insert(0, text[0]);
        for (int i = 1; i < text.length && text[i] != '\0'; ++i) {
            sb.append(text[i]);
        }
        TextBank.appendChars(sb, TextBank.space);
        TextBank.appendChars(sb, GameContext.texts.getEntry(62));
        TextBank.appendChars(sb, TextBank.space);
        if (amount >= 0) {
            TextBank.appendChars(sb, formatLongMoney(amount));
        }
        return TextBank.toChars(sb);
    }

    /**
     * Scripted cards are stored as two bytes each, so card i is at 2i and 2i + 1. Source 0 reads
     * set 0 and source 2 reads set 1, removing the card from the deck so it is not dealt again;
     * any other source draws from the deck.
     */
    public static Card scriptedCard(int source, int offset, int i) {
        Card tile;
        switch (source) {
            case 0:
                tile = new Card(GameState.scriptedCards[offset][0][i << 1], GameState.scriptedCards[offset][0][(i << 1) + 1]);
                cardDeck.remove(tile);
                break;
            case 2:
                tile = new Card(GameState.scriptedCards[offset][1][i << 1], GameState.scriptedCards[offset][1][(i << 1) + 1]);
                cardDeck.remove(tile);
                break;
            default:
                tile = cardDeck.draw();
                break;
        }
        return tile;
    }

    /**
     * Inserting the five board cards at the front, from the last to the first, leaves card 0
     * first; each card is removed from its old place first, and size is raised for each insert.
     */
    public static void stackBoard(int idx) {
        for (int j = 4; j >= 0; --j) {
            Card c = new Card(GameState.scriptedCards[idx][2][j << 1], GameState.scriptedCards[idx][2][(j << 1) + 1]);
            cardDeck.remove(c);
            cardDeck.cards.insertElementAt(c, 0);
            ++cardDeck.size;
        }
    }

    /**
     * Transitions the game to a new top-level mode.
     */
    public static void setMode(int newMode) {
        // Every change records the old mode and restarts at phase 0; the blocks below do the entry
        // work of the new mode.
        previousMode = mode;
        mode = newMode;
        phase = 0;

        if (mode == 2) {
            tutorLines = null;
            System.gc();
        } else if (mode == 16) {
            payoutIndex = 0;
            currentPlayer = payoutRecipients[payoutIndex];
            selectPlayer(currentPlayer);
        } else if (mode == 15) {
            attractMode = true;
            players[0].posX = seatX(playerCount >> 1);
            players[0].posY = seatY(playerCount >> 1);
            startScroll(0);
            setDeadline(1000);
        } else if (mode == 13) {
            setScrollTarget(players[deadPlayerIndex].posX);
            if (!PakManager.isSpeaking()) {
                players[deadPlayerIndex].speak(players[deadPlayerIndex].chatter(5), 3000);
            }
            setDeadline(800);
        } else if (mode != 12) {
            // Mode 11 only shows the blinds for 4 s and returns early.
            if (mode == 11) {
                char[] blinds = TextBank.concatChars(TextBank.concatChars(formatMoneyChars(smallBlindAmount), ", ".toCharArray()),
                        formatMoneyChars(bigBlindAmount));
                showMessage(GameContext.texts.getEntry(56), blinds);
                setDeadline(4000);
                return;
            }
            if (mode == 1) {
                // In a lesson, every scripted card of this table is taken out of the deck before
                // any dealing, so random draws cannot repeat them.
                for (int k = 0; tutorialMode && k < 3; ++k) {
                    byte[] s = GameState.scriptedCards[tableIndex][k];
                    for (int j = 0; j < s.length; j += 2) {
                        cardDeck.remove(new Card(s[j], s[j + 1]));
                    }
                }
                // All hole cards are dealt here at once; runDeal's flights only animate the deal.
                // In lessons, seat 0 gets set 0 and seat 2 gets set 1.
                for (int player = 0; player != playerCount; ++player) {
                    if (player == 0 && tutorialMode) {
                        for (int j = 0; j < holeCount; ++j) {
                            Card tile = new Card(GameState.scriptedCards[tableIndex][0][j << 1],
                                    GameState.scriptedCards[tableIndex][0][(j << 1) + 1]);
                            cardDeck.remove(tile);
                            players[player].hand.addCard(tile);
                        }
                    } else if (player == 2 && tutorialMode) {
                        for (int j = 0; j < holeCount; ++j) {
                            Card tile = new Card(GameState.scriptedCards[tableIndex][1][j << 1],
                                    GameState.scriptedCards[tableIndex][1][(j << 1) + 1]);
                            cardDeck.remove(tile);
                            players[player].hand.addCard(tile);
                        }
                    } else if (players[player].seated) {
                        for (int j = 0; j < holeCount; ++j) {
                            players[player].hand.addCard(cardDeck.draw());
                        }
                    }
                }

                if (tutorialMode) {
                    stackBoard(tableIndex);
                }
                dealRound = 0;
                // With more than two seated, the seat after the dealer posts the small blind;
                // heads-up, the dealer posts it.
                if (activePlayerCount > 2) {
                    focusPlayer = currentPlayer = nextActivePlayer(firstPlayer);
                } else {
                    focusPlayer = currentPlayer = firstPlayer;
                }

                if (tutorialMode) {
                    selectPlayer(3);
                } else {
                    selectPlayer(currentPlayer);
                }

                if (firstPlayer == 0) {
                    if (!tutorialMode) {
                        showMessage(GameContext.texts.getString(176));
                    }
                } else {
                    players[currentPlayer].sayText(GameContext.texts.getString(177), -1L, 0, 9);
                }
            } else if (mode == 7) {
                setDeadline(1000);
                currentPlayer = nextPlayerUntil(firstPlayer, firstPlayer);
                selectPlayer(currentPlayer);
                handToBeat = players[currentPlayer].hand;
            } else if (mode == 9) {
                // Marks the human as not yet discarded.
                players[0].hand.discardState = -1;
            }
        }

        // Entering betting: the first round keeps the seat and target set by runDeal, while later
        // rounds clear stakes and bets and start after the dealer.
        if (mode == 0) {
            dealCount = 0;
            setDeadline(1400);
            turnFlag = false;
            turnCount = -1;
            turnIndex = 0;
            if (roundType != 0) {
                totalEarned = 0;
                currentBet = 0;
                currentPlayer = nextAlivePlayer(firstPlayer, -1);
                targetPlayer = currentPlayer;
                betAmount = bigBlindAmount;
                for (int i = 0; i != playerCount; ++i) {
                    players[i].stake = 0;
                    if (players[i].inRound) {
                        players[i].cachedLabel = null;
                    }
                }
            } else {
                betAmount = bigBlindAmount;
            }
            players[currentPlayer].beginTurn();
            if (currentPlayer == 0) {
                showActionMenu();
            }

            // Every seat's choice and per-round counters restart.
            for (int i = 0; i != playerCount; ++i) {
                players[i].pendingChoice = -1;
                players[i].lastChoice = -1;
                players[i].turnCounter = 0;
            }
            selectPlayer(currentPlayer);
        }

        // roundType goes up here, so the number of cards runBoardDeal lays follows it;
        // roundsReached counts the seats that reach round 1.
        if (mode == 5) {
            setDeadline(500);
            ++roundType;
            if (roundType == 1) {
                for (int i = 0; i != playerCount; ++i) {
                    if (players[i].inRound) {
                        ++players[i].roundsReached;
                    }
                }
            }
        }

        // Shares out the pot. Contributions of seats in the hand or with a stake are levelled from
        // the top down; the remaining pot goes to the best hands of all, and each set-aside level
        // goes to the best hands among its contributors still in.
        if (mode == 8) {
            int remaining = scoreCounter.amount;
            int[] tiedValues = new int[playerCount - 1];
            int tieIdx = 0;
            int[][] tiedSets = new int[playerCount - 1][];
            int[] cmp = new int[playerCount];
            for (int i = 0; i < playerCount; ++i) {
                if (players[i].inRound || players[i].stake > 0) {
                    cmp[i] = players[i].contribution;
                }
            }

            // Returns the part of the highest contributions that nobody
            // matched, one level at a time.
            int highest = 0;
            // Each pass takes the highest contribution level and the next one below it; the gap
            // belongs to the seats at the top level, and the loop ends when no lower level is
            // left.
            int secondHighest = 0;
            // For example, with A at 100 and B and C at 300 in the hand, and D at 50 folded, the
            // pot is 750: B and C set aside 400, then A, B and C set aside 150, leaving 200 for
            // the best hand of all.
            do {
                highest = 0;
                int hIdx = -1;
                for (int i = 0; i < playerCount; ++i) {
                    if (cmp[i] > highest) {
                        highest = cmp[i];
                        hIdx = i;
                    }
                }
                int allTied = 0;
                secondHighest = 0;
                for (int i = 0; i < playerCount; ++i) {
                    if (cmp[i] < highest && cmp[i] > secondHighest) {
                        secondHighest = cmp[i];
                    }
                    if (cmp[i] == highest) {
                        ++allTied;
                    }
                }
                if (secondHighest > 0) {
                    int pctDiff = highest - secondHighest;
                    // With several seats at the top, if any is still in, the gap times their count
                    // is set aside in tiedValues for them alone; if all of them folded, each gets
                    // his gap back.
                    if (allTied > 1) {
                        tiedSets[tieIdx] = new int[allTied];
                        int ti = 0;
                        for (int i = 0; i < playerCount; ++i) {
                            if (cmp[i] == highest) {
                                remaining -= pctDiff;
                                tiedValues[tieIdx] += pctDiff;
                                cmp[i] -= pctDiff;
                                tiedSets[tieIdx][ti++] = i;
                            }
                        }

                        boolean anyActive = false;
                        for (int i = 0; i < ti; ++i) {
                            if (players[tiedSets[tieIdx][i]].inRound) {
                                anyActive = true;
                                break;
                            }
                        }
                        if (anyActive) {
                            ++tieIdx;
                        } else {
                            for (int i = 0; i < ti; ++i) {
                                int pi = tiedSets[tieIdx][i];
                                players[pi].bank.amount += pctDiff;
                                players[pi].bank.refresh();
                                scoreCounter.amount -= pctDiff;
                            }
                        }
                    } else {
                        // A single top seat gets back the part nobody matched.
                        cmp[hIdx] -= pctDiff;
                        players[hIdx].bank.amount += pctDiff;
                        players[hIdx].bank.refresh();
                        remaining -= pctDiff;
                        scoreCounter.amount -= pctDiff;
                    }
                }
            } while (secondHighest > 0);

            // Seats in the hand count the hand as played and are recorded.
            for (int i = 0; i != playerCount; ++i) {
                if (players[i].inRound) {
                    ++players[i].handsPlayed;
                    PakManager.record(players[i]);
                }
            }

            // Each share is an integer division, so any remainder stays off the payout; paidOut
            // sums what is handed out.
            byte[] pw = collectRecipients(null);
            int winnerShare = remaining / pw.length;
            paidOut = 0;
            playerPayouts = new int[playerCount];

            for (int i = 0; i < playerCount; ++i) {
                playerPayouts[i] = 0;
            }
            for (int i = 0; i < pw.length; ++i) {
                playerPayouts[pw[i]] += winnerShare;
                paidOut += winnerShare;
            }
            // Each set-aside level goes to the best hands among its tied seats that are still in
            // the hand.
            for (int i = 0; i < tieIdx; ++i) {
                boolean[] single = new boolean[playerCount];
                for (int j = 0; j < tiedSets[i].length; ++j) {
                    int pi = tiedSets[i][j];
                    if (players[pi].inRound) {
                        single[pi] = true;
                    }
                }
                pw = collectRecipients(single);
                int sub = tiedValues[i] / pw.length;
                for (int j = 0; j < pw.length; ++j) {
                    byte pi = pw[j];
                    playerPayouts[pi] += sub;
                    paidOut += sub;
                }
            }

            // Seats with a positive share become payoutRecipients, in seat order.
            int payCount = 0;
            for (int i = 0; i < playerCount; ++i) {
                if (playerPayouts[i] > 0) {
                    ++payCount;
                }
            }
            payoutRecipients = new byte[payCount];
            int w = 0;
            for (int i = 0; i < playerCount; ++i) {
                if (playerPayouts[i] > 0) {
                    payoutRecipients[w++] = (byte) i;
                }
            }

            if (payoutRecipients.length == 1) {
                winnerIndex = payoutRecipients[0];
                currentPlayer = winnerIndex;
            } else {
                currentPlayer = payoutRecipients[0];
            }

            setDeadline(1000);
            humanWon = false;
            // Stats per recipient: a split or sole win, a showdown win when coming from mode 7, a
            // win from round 1 on, the total won and the biggest win.
            for (int i = 0; i != payoutRecipients.length; ++i) {
                if (payoutRecipients.length > 1) {
                    ++players[payoutRecipients[i]].splitWins;
                } else {
                    ++players[payoutRecipients[i]].soloWins;
                }
                if (previousMode == 7) {
                    ++players[payoutRecipients[i]].showdownWins;
                }
                if (roundType >= 1) {
                    ++players[payoutRecipients[i]].lateWins;
                }
                int ws = playerPayouts[payoutRecipients[i]];
                players[payoutRecipients[i]].totalWon += ws;
                if (ws > players[payoutRecipients[i]].biggestWin) {
                    players[payoutRecipients[i]].biggestWin = ws;
                }
                if (payoutRecipients[i] == 0) {
                    humanWon = true;
                }
            }

            PakManager.publish(players, payoutRecipients);
            // Career rates are per hand in this game: 12 wins in 40 hands gives 30.
            ++roundNumber;
            if (playMode == 1) {
                winRate = players[0].winCount * 100 / roundNumber;
                if (GameState.challengeStates[4] != 1) {
                    GameState.winPercent = winRate;
                }
                GameState.ratioPercent = players[0].showdownCount * 100 / roundNumber;
            }

            // A sole winner is announced here, with the pot size when the human had folded and a
            // bigger line when the share is over 40 big blinds; several winners go through mode 16
            // one by one.
            if (payoutRecipients.length == 1) {
                selectPlayer(currentPlayer);
                if (currentPlayer > 0) {
                    char[] wn = appendAmount(players[currentPlayer].name, -1);
                    if (players[0].inRound) {
                        GameState.showPanel(1, wn, formatLongMoney(playerPayouts[currentPlayer]));
                    } else {
                        showMessage(wn, formatLongMoney(paidOut));
                        if (playerPayouts[currentPlayer] > bigBlindAmount * 40) {
                            players[currentPlayer].speak(players[currentPlayer].chatter(8), 3000);
                        } else {
                            players[currentPlayer].speak(players[currentPlayer].chatter(7), 3000);
                        }
                    }
                } else {
                    char[] winnerName = appendAmount(GameContext.title.toCharArray(), -1);
                    GameState.showPanel(0, winnerName, formatLongMoney(playerPayouts[currentPlayer]));
                }
                GameState.showPending();
            } else {
                setMode(16);
            }
        }

        // Mode 19 starts the stage list of world 1 before its first stage.
        if (mode != 17 && mode != 18) {
            if (mode == 19) {
                worldIndex = 1;
                stageIndex = -1;
            }
        }

        if (mode == 20) {
            players[0].speak(GameContext.texts.getEntry(261), -1);
            GameState.setPhase(3, 2);
        }
    }

    /**
     * Prepares a new round: raises the blinds when due, shuffles a fresh
     * deck and resets the players. Returns true if the blinds went up.
     */
    public static boolean prepareRoundCheck(boolean sameDealer) {
        winChance = 0;
        int level = 0;
        boolean extend = false;
        // Hand-count rule: a rise at every N-th hand, so N 10 gives rises at hands 10, 20 and so
        // on.
        if ((bonusFlags & 0x1000) != 0) {
            if (roundNumber > 0 && roundNumber % (bonusFlags & 0xfff) == 0) {
                extend = true;
            }
        } else if ((bonusFlags & 0x2000) != 0) {
            // Time rule: once N minutes of sessionTime have passed there is a rise, and the
            // remainder is kept so the next one comes N minutes later.
            long t = 60000 * (bonusFlags & 0xfff);
            if (sessionTime >= t) {
                sessionTime %= t;
                extend = true;
            }
        }

        if (extend) {
            smallBlindAmount = scaleBet(smallBlindAmount);
            bigBlindAmount = smallBlindAmount << 1;
        }
        if (playMode != 1) {
            gameType = GameContext.nextGameType;
        }
        holeCount = holeCounts[gameType];
        cardTotal = holeCount + 5;
        if (PakManager.chance(100)) {
            PakManager.setTitle(GameContext.title);
        }

        // The lesson runs only for the hand after prepareRound set pendingInit.
        if (pendingInit) {
            tutorialMode = true;
            pendingInit = false;
        } else {
            tutorialMode = false;
        }

        // Lesson setup: the lines are loaded once, the cursor is reset, seat 3 is named as tutor,
        // and the table row is set to the variant.
        if (tutorialMode) {
            if (tutorLines == null) {
                tutorLines = TextBank.load(MIDletMM.instance, "R7.PAK", 4, 73);
            }
            scriptLine = 0;
            scriptRemaining = 0;
            scriptPos = 0;
            tutorSeat = 3;
            players[tutorSeat].name = GameContext.texts.getEntry(88);
            players[tutorSeat].nameText = String.valueOf(players[tutorSeat].name);
            tableIndex = gameType;
        }

        cardDeck = new Deck(gameType);
        cardDeck.shuffle();
        // The dealer moves to the next seated seat unless sameDealer is set; the small blind is
        // the seat after him, and the big blind the one after that.
        if (!sameDealer) {
            firstPlayer = nextActivePlayer(firstPlayer);
        }
        currentPlayer = nextActivePlayer(firstPlayer);

        previousPlayer = firstPlayer;
        scoreCounter.refresh();
        // The pot may carry chips from the last hand, and totalEarned starts from them.
        totalEarned = scoreCounter.amount;
        activeRoundCount = activePlayerCount;
        bustCount = 0;
        // Every seat's hand and stakes are cleared, and seated ones are back in the hand.
        for (int i = 0; i != playerCount; ++i) {
            players[i].hand.clear();
            players[i].stake = 0;
            players[i].contribution = 0;
            players[i].cachedLabel = null;
            if (players[i].seated) {
                players[i].inRound = true;
            }
            players[i].smallBlind = false;
            players[i].bigBlind = false;
        }
        players[currentPlayer].smallBlind = true;
        players[nextActivePlayer(currentPlayer)].bigBlind = true;
        boardCount = 0;
        // The board starts as five blank cards that the deal runners replace one by one.
        Card[] emptyCards = new Card[5];
        for (int i = 0; i != 5; ++i) {
            emptyCards[i] = new Card();
        }
        board = new Hand(emptyCards, 5);
        boardCards = new Card[0];
        slideY = Display.height;
        roundType = 0;
        return extend;
    }

    /**
     * Starts a new round — betting and card display.
     */
    public static void beginRound(boolean sameDealer, boolean prepared) {
        // prepared skips the check for a hand already set up before mode 11; a blind rise first
        // shows mode 11, which calls back with prepared set to true.
        if (prepared || !prepareRoundCheck(sameDealer)) {
            roundTime = 0L;
            roundStartTime = System.currentTimeMillis();
            // The next setMode records -1 as previousMode.
            mode = -1;
            if (!tutorialMode) {
                GameState.resetRound();
                // Outside lessons, a locked variant is unlocked at progressLevel 1, or at 2 in
                // career play; settings are saved and mode 20 runs instead of dealing.
                if (!GameContext.unlocked[gameType]) {
                    if (progressLevel == 1 || progressLevel == 2 && playMode == 1) {
                        GameContext.unlocked[gameType] = true;
                        GameContext.saveSettings();
                        setMode(20);
                        return;
                    }
                }
            }
            setMode(1);
        } else {
            setMode(11);
        }
    }

    /**
     * Fills winners with the seats holding the best hand and returns how
     * many there are.
     */
    public static int collectWinners(byte[] winners, boolean checkScore, boolean[] eligible) {
        if (forceHumanWin) {
            if (players[0].inRound && (eligible == null || eligible[0])) {
                winners[0] = 0;
                return 1;
            }
        }

        // Starts at the first seat in the hand after the dealer (stop -1 never stops early) and
        // skips seats that are not eligible; that seat's hand is the first best.
        currentPlayer = nextPlayerUntil(firstPlayer, -1);
        if (eligible != null) {
            while (!eligible[currentPlayer]) {
                currentPlayer = nextPlayerUntil(currentPlayer, firstPlayer);
            }
        }

        Hand best = players[currentPlayer].hand;
        for (int i = 0; i < playerCount; ++i) {
            winners[i] = -1;
        }

        int wIdx = 0;
        int firstWinner = 0;
        // With checkScore, a hand enters the winners only when best.isComplete holds.
        if (checkScore) {
            players[currentPlayer].hand.commit(checkScore);
        }
        if (!checkScore || best.isComplete()) {
            winners[wIdx++] = (byte) currentPlayer;
        }

        // Going round to the dealer, a better hand (compareTo 1) restarts the list with that seat,
        // and an equal one joins it. Reaching a folded dealer ends the loop without comparing.
        if (activeRoundCount > 1) {
            do {
                currentPlayer = nextPlayerUntil(currentPlayer, firstPlayer);
                if (currentPlayer == firstPlayer && !players[firstPlayer].inRound) {
                    continue;
                }
                if (eligible != null && !eligible[currentPlayer]) {
                    continue;
                }

                best.commit(checkScore);
                players[currentPlayer].hand.commit(checkScore);
                int comparison = players[currentPlayer].hand.compareTo(best);
                if (comparison == 1) {
                    winners[0] = (byte) currentPlayer;
                    for (int k = 1; k < playerCount; ++k) {
                        winners[k] = -1;
                    }
                    wIdx = 1;
                    best = players[currentPlayer].hand;
                } else if (comparison == 0) {
                    if (!checkScore || best.isComplete()) {
                        winners[wIdx++] = (byte) currentPlayer;
                    }
                }
            } while (currentPlayer != firstPlayer);
        }

        return wIdx;
    }

    /**
     * Returns the list of recipients for a round payout.
     */
    public static byte[] collectRecipients(boolean[] eligible) {
        // Winners are gathered without the completeness check, their cards are flagged, and each
        // seat is returned once in seat order, since counting through marks keeps one entry per
        // seat.
        byte[] mw = new byte[playerCount];
        int mc = collectWinners(mw, false, eligible);

        int[] marks = new int[playerCount];

        for (int i = 0; i < playerCount; ++i) {
            players[i].hand.clearFlags();
        }

        for (int i = 0; i < mc; ++i) {
            ++marks[mw[i]];
            players[mw[i]].hand.flagNonBest();
        }

        int n = 0;
        for (int i = 0; i < playerCount; ++i) {
            if (marks[i] > 0) {
                ++n;
            }
        }

        byte[] winners = new byte[n];
        int wi = 0;
        for (int i = 0; i < playerCount; ++i) {
            if (marks[i] > 0) {
                winners[wi++] = (byte) i;
            }
        }

        return winners;
    }

    /**
     * Moves the tutorial script to its first (start == 0) or next section
     * and shows that section's first line; ends the tutorial past the last.
     */
    public static void advanceScript(int start, int variant) {
        // Callers here pass -1, which moves to the next section.
        if (start == 0) {
            scriptLine = 0;
        } else {
            scriptLine++;
        }
        if (scriptLine >= GameState.scriptLines[tableIndex].length) {
            tutorialMode = false;
            return;
        }
        scriptPos = 0;
        // A section with no entries shows nothing.
        scriptRemaining = GameState.scriptLines[tableIndex][scriptLine].length;
        if (scriptRemaining > 0) {
            showScriptLine();
        }
    }

    public static void showScriptLine() {
        // The low 12 bits index tutorLines, and each shown entry uses up one of scriptRemaining.
        int pos = scriptPos++;
        short entry = GameState.scriptLines[tableIndex][scriptLine][pos];
        players[tutorSeat].speak(tutorLines.getEntry(entry & 0xfff), 0);
        scriptRemaining--;
        // Bit 0x1000 marks a line that is followed by a prompt entry.
        if ((entry & 0x1000) != 0) {
            scriptRemaining--;
            GameState.showPrompt(3, 2, -1, GameState.scriptLines[tableIndex][scriptLine][scriptPos++]);
        } else {
            GameState.showPending();
        }
    }

    /**
     * Clears the tutor's speech and shows the section's next line while any remain.
     */
    public static void nextScriptLine() {
        players[tutorSeat].dismissSpeech();
        if (scriptRemaining > 0) {
            showScriptLine();
        }
    }

    public static int randomInt(int bound) {
        // The remainder of a signed int is made non-negative, so results run from 0 to bound - 1.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Sets the phase deadline to the current time plus the given delay.
     */
    protected static final void setDeadline(int delayMs) {
        phaseDeadline = System.currentTimeMillis() + delayMs;
        System.gc();
    }

    protected static final boolean deadlineReached() {
        if (fastForward) {
            return true;
        }

        // Passes only strictly after the deadline; fast-forward always passes.
        return phaseDeadline < System.currentTimeMillis();
    }

    /**
     * Saves the game state and all players to the stream; false when a
     * write failed.
     */
    public static boolean saveState(DataOutputStream ds) {
        // Writes the human's log first, then the fields in the order loadState reads them.
        boolean success = true;
        PakManager.saveLog(players[0]);
        try {
            ds.writeByte(currentPlayer);
            ds.writeByte(firstPlayer);
            ds.writeByte(activePlayerCount);
            ds.writeByte(bustCount);
            // roundNumber is written as a short; loadState reads and drops it.
            ds.writeShort(roundNumber);
            ds.writeLong(elapsedTime);
            ds.writeByte(bonusState);
            ds.writeShort(bonusFlags);
            ds.writeInt(smallBlindAmount);
            ds.writeInt(bigBlindAmount);
            // Only career play stores startingBank, so a file must be read under the same
            // playMode.
            switch (playMode) {
                case 1:
                    ds.writeInt(startingBank);
                    break;
                default:
                    break;
            }

            // The pot comes first, then each seat in order.
            scoreCounter.save(ds);
            for (int j = 0; j != playerCount; ++j) {
                players[j].save(ds);
            }
        } catch (Exception e) {
            // Any failure ends writing and returns false; fields written before it stay in the
            // stream.
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Restores the game state from a save file; the stored round number is
     * skipped.
     */
    public static boolean loadState(DataInputStream ds) {
        boolean success = true;

        try {
            currentPlayer = ds.readByte();
            firstPlayer = ds.readByte();
            activePlayerCount = ds.readByte();
            bustCount = ds.readByte();
            ds.readShort();
            elapsedTime = ds.readLong();
            bonusState = ds.readByte();
            bonusFlags = ds.readShort();
            smallBlindAmount = ds.readInt();
            bigBlindAmount = ds.readInt();
            switch (playMode) {
                case 1:
                    startingBank = ds.readInt();
                    break;
                default:
                    break;
            }

            // The pot and all seats are rebuilt from the stream; playerCount must already equal
            // the saved count.
            scoreCounter = new ScoreCounter(0);
            scoreCounter.load(ds);
            players = new PakManager[playerCount];
            for (int i = 0; i != playerCount; ++i) {
                players[i] = new PakManager();
                players[i].load(ds);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public static void drawPlayer(Graphics cG, int playerIdx, int offsetX) {
        PakManager p = players[playerIdx];
        // Empty seats with no character are not drawn, while the human's seat always is.
        if (!p.seated && playerIdx != 0 && p.characterId < 0) {
            return;
        }

        int len = p.spriteWidth() >> 1;
        int startX = p.posX - len;
        int endX = p.posX + len;
        // Skips seats fully outside the view, using half the sprite width on either side.
        if (endX >= offsetX && offsetX + Display.width >= startX) {
            int savedX = p.posX;
            int savedY = p.posY;
            p.drawSeat(cG, playerIdx, offsetX);
            p.drawFigure(cG, playerIdx, offsetX);
            // Modes 4 and 15 draw only the seat and the figure.
            if (mode == 4 || mode == 15) {
                return;
            }
            if (!p.seated) {
                return;
            }

            // Cards show with openCards, at the showdown, during the payout from phase 2, and
            // during the split payout.
            if (openCards || mode == 7 || mode == 8 && phase > 1 || mode == 16) {
                if (p.hand.cardCount > 0) {
                    p.hand.draw(cG, savedX - 25 - offsetX, savedY - 25, false, openCards);
                }
            }
        }
    }

    public static void drawText(Graphics g, char[] s, int left, int y, int borderColor, int size, int align) {
        int[] bounds = GameContext.font.measureBounds(s, 0, s.length);
        int totalW = bounds[0];
        // Only HCENTER|TOP and RIGHT|TOP shift the text; other anchors draw from left.
        if (align == (Graphics.HCENTER | Graphics.TOP)) {
            left -= totalW >> 1;
        } else if (align == (Graphics.RIGHT | Graphics.TOP)) {
            left -= totalW;
        }

        // Text fully off screen is skipped.
        if (left >= Display.width || left + totalW <= 0) {
            return;
        }

        // A borderColor of -1 draws no box behind the text.
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.fillRect(left - 1, y + 2 + 1, totalW + 2, bounds[2] - 2);
        }

        GameContext.font.drawTextFast(g, s, left, y);
    }

    /**
     * Renders the scrolling background layers.
     */
    public static void drawBackground(Graphics g) {
        if (bgMode > -1) {
            int span = layerPositions[0] - Display.width;
            // The back layer moves in proportion, its spare width over the map's: a map of 960, a
            // layer of 720, a screen of 480 and an offset of 240 give 240 * 240 / 480 = 120.
            int parallaxX = scrollOffset * (layerPositions[1] - Display.width) / span;
            parallaxLayer.drawFrameAligned(g, 0, -parallaxX, 0, Graphics.LEFT | Graphics.TOP);
            parallaxLayer.drawFrameAligned(g, 1, -parallaxX, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(2823256);
            g.fillRect(0, 0, Display.width, Display.height);
        }
    }

    /**
     * Renders the table, the players and the pot.
     */
    public static void drawScene(Graphics cG, int viewCenter) {
        // The table image and a copy to its right, drawn with transform 2, cover the map from y
        // 182.
        if (backgroundImage != null) {
            Sprite.drawRegionWithAlign(cG, backgroundImage, -scrollOffset, 182, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP, 0);
            Sprite.drawRegionWithAlign(cG, backgroundImage, -scrollOffset + backgroundImage.getWidth(), 182, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP, 2);
        }

        // During the deal the card pile sits at the map centre, and the flying card is drawn while
        // laps remain after the small blind.
        if (mode == 1) {
            GameState.header.drawFrameAligned(cG, 0, (mapWidth >> 1) - scrollOffset, mapHeight - 32, Graphics.HCENTER | Graphics.TOP);
            if (dealRound < holeCounts[gameType] && phase > 0) {
                GameState.header.drawFrameAligned(cG, dealFrame, dealX - scrollOffset, dealY, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (mode == 15) {
            drawPlayer(cG, 0, scrollOffset);
            return;
        }

        // Shadows go first so no shadow covers a figure; figures then draw in playerOrder.
        for (int pi = 1; pi < playerCount; ++pi) {
            players[pi].drawShadow(cG, pi, scrollOffset);
        }

        for (int i = 1; i < playerCount; ++i) {
            drawPlayer(cG, playerOrder[i - 1], scrollOffset);
        }

        for (int i = 1; i < playerCount; ++i) {
            if (players[i].seated || players[i].characterId >= 0) {
                byte state = 0;
                // During betting the label is highlighted for the last actor while its animation
                // plays, otherwise for the seat to act.
                if (mode == 0) {
                    if (i == previousPlayer && players[previousPlayer].isAnimating()) {
                        state = 1;
                    } else if (currentPlayer == i && !players[previousPlayer].isAnimating()) {
                        state = 1;
                    }
                }
                players[i].drawLabel(cG, i, scrollOffset, state != 0);
            }
        }

        // Seat changes and the blind notice (modes 11, 12 and 13) hide the board and the pot.
        if (mode == 11 || mode == 13 || mode == 12) {
            return;
        }
        board.draw(cG, boardX, 208, false, false);

        // The pot shows only when it holds chips.
        if (scoreCounter.amount > 0) {
            scoreCounter.draw(cG, potX, potY);
            drawText(cG, scoreCounter.label, potLabelX, potLabelY, -1, 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Renders the players' speech bubbles and the human player's effect.
     */
    public static void drawOverlay(Graphics g) {
        // Bubbles draw after the scene so they sit on top.
        for (int i = 1; i < playerCount; ++i) {
            byte pi = playerOrder[i - 1];
            players[i].drawBubble(g, pi, scrollOffset);
        }

        // The human's effect plays at the screen centre, just above seat 2's y, while frames
        // remain.
        if (players[0].effect != null) {
            ImageEffect effect = players[0].effect;
            if (effect.frames > 0) {
                effect.draw(g, Display.width >> 1, players[2].posY - 10);
            }
        }
    }

    /**
     * Renders one complete frame.
     */
    public static void drawFrame(Graphics g) {
        // Attract mode draws the scene on black, without the background layers or the panel.
        if (mode == 15) {
            g.setColor(0);
            g.fillRect(0, 0, Display.width, Display.height);
            drawScene(g, scrollCenterX);
            return;
        }

        boolean removingPlayer = mode == 13 && phase == 1;

        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);

        drawBackground(g);
        drawScene(g, scrollCenterX);

        // The marker is drawn when the human deals.
        if (firstPlayer == 0) {
            GameState.footer.drawRegion(g, 51, 54, buttonY, Graphics.LEFT | Graphics.TOP, 0);
        }

        // The human's panel: after he folds, it slides back down 5 pixels a tick until hidden.
        if (slideY < Display.height) {
            if (!players[0].inRound) {
                slideY += 5;
            }
            // The bank label follows the cards' right edge, which draw returns.
            int cardsRight = players[0].hand.draw(g, 68, slideY, true, true);

            // rightX places the footer piece at 12 pixels per card less 20, measured from x 68.
            int rightX = 12 * players[0].hand.cards.size() + 1 - 6;
            rightX -= 15;
            GameState.footer.drawRegion(g, 50, 68 + rightX, slideY + 30, Graphics.LEFT | Graphics.TOP, 0);
            drawText(g, players[0].bank.label, cardsRight + 3, slideY + 27, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
}
