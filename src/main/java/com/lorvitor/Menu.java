/*
 * Drives the front-end menus on the shared board. showScreen builds each built-in screen, and
 * onWidgetEvent reacts to each event according to the screen field set by the last build. Login
 * and registration read the name, password and ship fields from fixed item positions, encode them
 * with DataIO and send them through GameManager.connection, opening it first when it is closed.
 * loadMenu builds a menu the server describes as screen 6, and showPrompt builds a text prompt as
 * screen 7; replies from both go to the server or through World, and the header byte read by
 * loadMenu is echoed in the reply to that menu.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import unnamed.Button;
import unnamed.ImageWidget;
import unnamed.LabelChooser;
import unnamed.NumberPicker;
import unnamed.TextBlock;
import unnamed.TextField;
import unnamed.Widget;
import unnamed.WeightedRow;
import unnamed.WidgetListener;

public final class Menu implements WidgetListener {
    /**
     * Id of the screen on show; onWidgetEvent branches on it, so it must match what the board
     * holds.
     */
    private int screen = -1;
    /**
     * First byte of the last server menu, sent back as the first byte of its code 41 reply.
     */
    private int header;
    /**
     * When set, the next event only rebuilds the current screen and is otherwise ignored.
     */
    boolean redraw;

    /**
     * Opens on the main screen and starts the menu tune looping; a sound failure is printed and
     * the menu still shows.
     */
    Menu(boolean option) {
        try {
            showScreen(0);
            GameManager.sound.playSound("menu");
            SoundPlayer.play(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are -1 hide, 0 main, 1 login, 2 register, 3 settings, 4 help and 5 rules; the server
     * menu and the prompt (6 and 7) go back to the game view. The screen field is assigned even
     * for an id that builds nothing.
     */
    final void showScreen(int id) {
        // Clears any selection first so the new screen starts with nothing selected.
        GameManager.board.setSelected(-1);
        if (id == -1)
            GameManager.board.reset();
        else if (id == 0)
            GameManager.board.show(this, "Shoot&Go: Organic", new Widget[]{
                    Button.createText("enter", BitmapFont.textEnter),
                    Button.createText("reg", BitmapFont.textRegister),
                    Button.createText("set", BitmapFont.textSettings),
                    Button.createText("help", BitmapFont.textHelp),
                    Button.createText("exit", BitmapFont.textExit)}, false);
        else if (id == 1)
            GameManager.board.show(this, BitmapFont.textEnter, new Widget[]{
                    new TextBlock(BitmapFont.textLogin, 0xffffffff),
                    new TextField(GameManager.playerName, 32, false),
                    new TextBlock(BitmapFont.textPassword, 0xffffffff),
                    new TextField(GameManager.password, 32, true),
                    Button.createText("ok", "OK")});
        else if (id == 2) {
            System.out.println("Switch to register, so close");
            // Registration drops any open link, so the send on OK opens a fresh connection.
            GameManager.connection.close();
            GameManager.board.show(this, BitmapFont.textRegister, new Widget[]{
                    new TextBlock(BitmapFont.textLogin, 0xffffffff),
                    new TextField(GameManager.playerName, 16, false),
                    new TextBlock(BitmapFont.textPassword, 0xffffffff),
                    new TextField(GameManager.password, 16, true),
                    new TextBlock(BitmapFont.textShipName, 0xffffffff),
                    new TextField(GameManager.shipName, 16, false),
                    Button.createText("ok", "OK")});
        } else if (id == 3) {
            // Ten fixed widgets, one text field per entry of labels, and the clear button last;
            // for example, 3 labels give 14 widgets, with the fields at 10 to 12 and the button at
            // 13.
            Widget widget[] = new Widget[11 + GameManager.labels.length];
            widget[0] = new TextBlock(BitmapFont.textSound, 0xffffffff);
            widget[1] = new LabelChooser("sound", "0\n" + BitmapFont.textOff + "\n1\n" + BitmapFont.textOn, GameManager.sound.enabled ? 1 : 0);
            widget[2] = new TextBlock(BitmapFont.textGameSize, 0xffffffff);
            // The width and height choosers list 16 to 64 in steps of 16 and preselect the current
            // value given as text.
            widget[3] = new LabelChooser("16\n16\n32\n32\n48\n48\n64\n64", String.valueOf(GameManager.gridWidth));
            widget[4] = new TextBlock(BitmapFont.textMenuSize, 0xffffffff);
            widget[5] = new LabelChooser("16\n16\n32\n32\n48\n48\n64\n64", String.valueOf(GameManager.gridHeight));
            widget[6] = new TextBlock(BitmapFont.textLinesInChat, 0xffffffff);
            // Selected by index, so chatLines 1..6 maps to index 0..5. The back handler parses the
            // value back into chatLines.
            widget[7] = new LabelChooser("1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", GameManager.chatLines - 1);
            widget[8] = new TextBlock(BitmapFont.textLanguage, 0xffffffff);
            widget[9] = new LabelChooser("0\nEnglish\n1\n\u0420\u0443\u0441\u0441\u043a\u0438\u0439", BitmapFont.currentLanguage);
            for (int j = 0; j < GameManager.labels.length; j++)
                widget[j + 10] = new TextField(GameManager.labels[j], 100, false);

            widget[widget.length - 1] = Button.createText("clear", BitmapFont.textClearMemory);
            GameManager.board.show(this, BitmapFont.textSettings, widget);
        } else if (id == 4)
            GameManager.board.showMessage(this, BitmapFont.textHelp, BitmapFont.textWelcome);
        else if (id == 5)
            GameManager.board.showMessage(this, BitmapFont.textRules, BitmapFont.textRulesBody);
        else if (id > 5)
            World.initMenu();
        screen = id;
    }

    public final void onWidgetEvent(Widget component, int action) {
        System.out.println("Menu.uiCommand " + screen + " " + component + " " + action);
        // Events with action 0 are dropped before any screen logic runs.
        if (action == 0)
            return;
        try {
            if (redraw) {
                redraw = false;
                showScreen(screen);
                return;
            }
            if (screen == 0) {
                if (component.label.equals("enter")) {
                    showScreen(1);
                    return;
                }
                if (component.label.equals("reg")) {
                    // The register button first shows the rules screen (5); any event there then
                    // moves on to the register form (2).
                    showScreen(5);
                    return;
                }
                if (component.label.equals("set")) {
                    showScreen(3);
                    return;
                }
                if (component.label.equals("help")) {
                    showScreen(4);
                    return;
                }
                if (component.label.equals("exit")) {
                    Main.app.exit();
                    return;
                }
            } else if ((screen == 1 || screen == 2) && action == 1) {
                // With fewer than four items the fields read below would be absent, so the form is
                // rebuilt instead of read.
                if (GameManager.board.menu.getChildren().length < 4) {
                    if (screen == 1)
                        showScreen(1);
                    else
                        showScreen(2);
                    return;
                }
                // Items 1, 3 and 5 are the text fields placed by showScreen(1) and showScreen(2);
                // their values are stored even when the user goes back.
                GameManager.playerName = GameManager.board.getItemLabel(1);
                GameManager.password = GameManager.board.getItemLabel(3);
                if (screen == 2)
                    GameManager.shipName = GameManager.board.getItemLabel(5);
                if (component.label.equals("back")) {
                    int previous = screen;
                    showScreen(0);
                    if (previous == 2)
                        GameManager.board.setSelected(1);
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Payload: byte 11, the language as an int, the device signature, name and
                // password, plus the ship name for registration only.
                DataIO.writeByte(out, 11);
                DataIO.writeInt(out, BitmapFont.currentLanguage);
                System.out.println("Version 11");
                DataIO.writeString(out, GameManager.deviceSignature);
                DataIO.writeString(out, GameManager.playerName);
                DataIO.writeString(out, GameManager.password);
                if (screen == 2)
                    DataIO.writeString(out, GameManager.shipName);
                GameManager.board.showNotice();
                if (GameManager.connection.closed)
                    GameManager.connection.open();
                // Code 1 means login and code 0 means registration.
                GameManager.connection.send(screen != 1 ? (byte) 0 : 1, out.toByteArray());
                out.close();
                return;
            }
            if (screen == 3) {
                System.out.println("Is applet false");
                if (component.label.equals("back")) {
                    // Item positions follow showScreen(3): width at 3, height at 5, chat lines at
                    // 7, language at 9 and labels from 10 on. gridCells is the width over 16, so
                    // 48 gives 3.
                    int width = Integer.parseInt(GameManager.board.getItemLabel(3));
                    int height = Integer.parseInt(GameManager.board.getItemLabel(5));
                    GameManager.gridCells = width / 16;
                    GameManager.chatLines = Integer.parseInt(GameManager.board.getItemLabel(7));
                    BitmapFont.loadLanguage(Integer.parseInt(GameManager.board.getItemLabel(9)));
                    for (int index = 0; index < GameManager.labels.length; index++)
                        GameManager.labels[index] = GameManager.board.getItemLabel(index + 10);
                    // Last, since the reset clears the board the items are read from.
                    if (width != GameManager.gridWidth || height != GameManager.gridHeight) {
                        GameManager.gridHeight = height;
                        GameManager.gridWidth = width;
                        reset();
                    }

                    showScreen(0);
                    // Index 2 is the settings button of the main screen.
                    GameManager.board.setSelected(2);
                    GameManager.saveGame();
                    return;
                }
                if (component.label.equals("clear")) {
                    reset();
                    showScreen(0);
                    return;
                }
                if (component.label.equals("sound")) {
                    // A change takes effect only when the state actually flips, so choosing the
                    // current value leaves the music as it is.
                    if (component.getText().equals("0")) {
                        if (!GameManager.sound.enabled)
                            return;
                        GameManager.sound.enabled = false;
                        SoundPlayer.stop();
                        return;
                    }
                    if (GameManager.sound.enabled)
                        return;
                    GameManager.sound.enabled = true;
                    GameManager.sound.playSound("menu");
                    SoundPlayer.play(true);
                    return;
                }
            } else {
                if (screen == 4) {
                    showScreen(0);
                    // Index 3 is the help button of the main screen.
                    GameManager.board.setSelected(3);
                    return;
                }
                if (screen == 5) {
                    showScreen(2);
                    return;
                }
                if (screen == 6 && action == 1) {
                    try {
                        ByteArrayOutputStream packet = new ByteArrayOutputStream();
                        // Packet: the header byte, a count byte patched below, one text for each
                        // item whose item text is empty and whose label is non-null, then the
                        // label of the pressed widget.
                        DataIO.writeByte(packet, header);
                        DataIO.writeByte(packet, 0);
                        int count = 0;
                        for (int index = 0; index < GameManager.board.menu.getChildren().length; index++) {
                            String value = GameManager.board.getItemText(index);
                            if (value.equals("")) {
                                String text = GameManager.board.getItemLabel(index);
                                if (text != null) {
                                    DataIO.writeText(packet, text);
                                    count++;
                                }
                            }
                        }

                        DataIO.writeText(packet, component.label);
                        // For example, two matching items plus the pressed button give a count of
                        // 3.
                        count++;
                        byte data[] = packet.toByteArray();
                        // second byte holds the number of strings written
                        data[1] = (byte) count;
                        GameManager.connection.send((byte) 41, data);
                        packet.close();
                        // A label starting with @ keeps the server menu on screen; any other
                        // label, or a failure while sending, returns to the game view.
                        if (component.label.startsWith("@"))
                            return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    World.initMenu();
                    return;
                }
                // On the prompt, back returns to the game view and any other button sends the text
                // of item 0 through World.
                if (screen == 7 && action == 1)
                    if (!component.label.equals("back"))
                        World.sendMessage(GameManager.board.getItemLabel(0));
                    else
                        World.initMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadMenu(InputStream in) {
        // Stream layout: header byte, title, item count byte, then one text per item.
        header = DataIO.readByte(in);
        String title = DataIO.readString(in);
        boolean caretPrefix = false;
        boolean noTildePrefix = true;
        // The caret prefix is checked before the tilde, so both are stripped only in that order;
        // each one only sets a flag passed to showWithButtons.
        if (title.startsWith("^")) {
            caretPrefix = true;
            title = title.substring(1);
        }
        if (title.startsWith("~")) {
            noTildePrefix = false;
            title = title.substring(1);
        }
        int count = DataIO.readByte(in);
        GameManager.board.setSelected(-1);
        Widget component[] = new Widget[count];
        for (int j = 0; j < count; j++) {
            String item = DataIO.readText(in);
            System.out.println("MENU_ITEM " + item);
            // the first character selects the widget type
            char type = item.charAt(0);
            if (type == 'T')
                component[j] = new TextBlock(item.substring(1), 0xffffffff);
            else if (type == 'C') {
                // C items carry six hex digits of colour, made opaque; for example, Cff0000Hello
                // gives 0xffff0000 and the text Hello.
                int color = Integer.parseInt(item.substring(1, 7), 16) | 0xff000000;
                component[j] = new TextBlock(item.substring(7), color);
            } else if (type == 'B') {
                int newline = item.indexOf('\n');
                System.out.println("CODE_MENU " + newline);
                // B items hold the button label before the first newline and its text after it.
                component[j] = Button.createText(item.substring(1, newline), item.substring(newline + 1));
            } else if (type == 'E')
                component[j] = new TextField(item.substring(1), 1024, false);
            else if (type == 'F') {
                int firstBreak = item.indexOf('\n');
                int secondBreak = item.indexOf('\n', firstBreak + 1);
                // F items carry three integers separated by newlines, passed in order to
                // NumberPicker.
                component[j] = new NumberPicker("", Integer.parseInt(item.substring(1, firstBreak)), Integer.parseInt(item.substring(firstBreak + 1, secondBreak)), Integer.parseInt(item.substring(secondBreak + 1)));
            } else if (type == 'L')
                component[j] = new LabelChooser(item.substring(1), 0);
            else if (type == 'I')
                component[j] = new ImageWidget(Integer.parseInt(item.substring(1)), false);
            else if (type == 'U' || type == 'V') {
                // In U items the image id starts right after the type letter; V items put an
                // action label before the first newline and the id after it. The id runs up to the
                // first bar, so U12|Gold gives image 12 and the text Gold, and a second bar adds a
                // further text column.
                int start = type != 'U' ? item.indexOf('\n') : 0;
                int firstBar = item.indexOf('|', start);
                int secondBar = item.indexOf('|', firstBar + 1);
                int imageId = Integer.parseInt(item.substring(start + 1, firstBar));
                if (secondBar == -1) {
                    ImageWidget image = new ImageWidget(imageId, true);
                    TextBlock text = new TextBlock(item.substring(firstBar + 1), -1, 0);
                    text.focusColor = -1;
                    component[j] = new WeightedRow(new Widget[]{image, text}, new int[]{GameManager.gridHeight, -100});
                } else {
                    String first = item.substring(firstBar + 1, secondBar);
                    String second = item.substring(secondBar + 1);
                    ImageWidget image = new ImageWidget(imageId, true);
                    TextBlock firstBlock = new TextBlock(first, -1, 0);
                    firstBlock.focusColor = -1;
                    TextBlock secondBlock = new TextBlock(second, -1, 0);
                    secondBlock.focusColor = -1;
                    // The third column gets twice gridHeight as its weight, while the image gets
                    // gridHeight.
                    component[j] = new WeightedRow(new Widget[]{image, firstBlock, secondBlock}, new int[]{GameManager.gridHeight, -100, GameManager.gridHeight << 1});
                }
                if (type == 'V')
                    component[j] = new Button(item.substring(1, start), component[j]);
            }
        }

        GameManager.board.showWithButtons(this, title, component, caretPrefix, noTildePrefix);
        // Set after the board is filled so that onWidgetEvent treats the next events as replies to
        // the server menu.
        screen = 6;
    }

    public final void showPrompt() {
        // Screen 7 makes onWidgetEvent send the entered text or go back.
        GameManager.board.showAlert("", 1);
        screen = 7;
    }

    /**
     * Clears stored records and cached images, reloads tiles and empties the board; used after a
     * grid size change and by the clear memory button.
     */
    private void reset() {
        GameManager.clearRecordStores();
        ImageLoader.clearCache();
        ImageLoader.flush();
        Main.canvas.loadTiles();
        GameManager.board.reset();
    }
}
