/* ===== Comment widget: window.KnowSphereWidgets.initCommentWidget (kept separate, below) ===== */
/*
 * Called by the markup KnowSphereCommentWidget renders in place of <halo:comment>:
 * initCommentWidget("#dom-id", { group, kind, name }). It lists the subject's comments and posts
 * a new one through Halo's comment API. When anonymous comments need a captcha, the plugin's
 * filter answers the post with 403 and a captcha image; the reader types the code and sends
 * again (the code goes in the X-Captcha-Code header, the captcha id in the cookie the filter set).
 */
(function () {
  'use strict';

  var COMMENT_API = '/apis/api.halo.run/v1alpha1/comments';
  var CONFIG_API = '/apis/api.knowsphere.dravelor.com/v1alpha1/comments/-/config';

  function el(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text != null) node.textContent = text;
    return node;
  }

  function input(name, placeholder, type) {
    var node = el('input', 'ks-comment-input');
    node.name = name;
    node.type = type || 'text';
    node.placeholder = placeholder;
    return node;
  }

  function escapeHtml(text) {
    return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
      .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
  }

  function readJson(response) {
    return response.text().then(function (text) {
      var body = {};
      try {
        body = text ? JSON.parse(text) : {};
      } catch (e) {
        body = {};
      }
      return { ok: response.ok, status: response.status, body: body };
    });
  }

  function loadConfig() {
    return fetch(CONFIG_API, { credentials: 'same-origin' })
      .then(readJson)
      .then(function (result) { return result.ok ? result.body : {}; })
      .catch(function () { return {}; });
  }

  function formatTime(value) {
    if (!value) return '';
    var date = new Date(value);
    return isNaN(date.getTime()) ? '' : date.toLocaleString();
  }

  function renderComment(comment) {
    var spec = comment.spec || {};
    var owner = comment.owner || spec.owner || {};
    var item = el('li', 'ks-comment-item');
    var head = el('div', 'ks-comment-meta');
    head.appendChild(el('strong', 'ks-comment-author', owner.displayName || owner.name || '匿名'));
    head.appendChild(el('span', 'ks-comment-time',
      ' ' + formatTime(spec.creationTime || (comment.metadata || {}).creationTimestamp)));
    item.appendChild(head);
    item.appendChild(el('div', 'ks-comment-content', spec.raw || spec.content || ''));
    return item;
  }

  function initCommentWidget(selector, subject) {
    var root = typeof selector === 'string' ? document.querySelector(selector) : selector;
    if (!root || !subject || !subject.kind || !subject.name) return;
    var ref = {
      group: subject.group || '',
      version: subject.version || 'v1alpha1',
      kind: subject.kind,
      name: subject.name
    };

    root.innerHTML = '';
    root.classList.add('ks-comment');
    var list = el('ul', 'ks-comment-list');
    var more = el('button', 'ks-comment-more', '加载更多评论');
    more.type = 'button';
    more.hidden = true;
    var empty = el('p', 'ks-comment-empty', '还没有评论');
    empty.hidden = true;

    var form = el('form', 'ks-comment-form');
    var text = el('textarea', 'ks-comment-textarea');
    text.name = 'raw';
    text.required = true;
    text.rows = 4;
    var displayName = input('displayName', '昵称（登录后可不填）');
    var email = input('email', '邮箱（登录后可不填）', 'email');
    var website = input('website', '网站（可选）', 'url');
    var captchaBox = el('div', 'ks-comment-captcha');
    captchaBox.hidden = true;
    var captchaImage = el('img', 'ks-comment-captcha-image');
    captchaImage.alt = '验证码';
    var captchaCode = input('captchaCode', '请输入验证码');
    captchaBox.appendChild(captchaImage);
    captchaBox.appendChild(captchaCode);
    var submit = el('button', 'ks-comment-submit', '发表评论');
    submit.type = 'submit';
    var message = el('p', 'ks-comment-message');
    [text, displayName, email, website, captchaBox, submit, message].forEach(function (node) {
      form.appendChild(node);
    });

    root.appendChild(form);
    root.appendChild(list);
    root.appendChild(empty);
    root.appendChild(more);

    var page = 1;
    var size = 20;

    function load(reset) {
      if (reset) {
        page = 1;
        list.innerHTML = '';
      }
      var query = 'group=' + encodeURIComponent(ref.group)
        + '&version=' + encodeURIComponent(ref.version)
        + '&kind=' + encodeURIComponent(ref.kind)
        + '&name=' + encodeURIComponent(ref.name)
        + '&page=' + page + '&size=' + size;
      return fetch(COMMENT_API + '?' + query, { credentials: 'same-origin' })
        .then(readJson)
        .then(function (result) {
          if (!result.ok) {
            message.textContent = '评论加载失败';
            return;
          }
          var items = result.body.items || [];
          items.forEach(function (comment) { list.appendChild(renderComment(comment)); });
          empty.hidden = list.children.length > 0;
          more.hidden = !result.body.hasNext;
        })
        .catch(function () { message.textContent = '评论加载失败'; });
    }

    more.addEventListener('click', function () {
      page += 1;
      load(false);
    });

    form.addEventListener('submit', function (event) {
      event.preventDefault();
      var raw = text.value.trim();
      if (!raw) return;
      var headers = { 'Content-Type': 'application/json' };
      if (!captchaBox.hidden && captchaCode.value.trim()) {
        headers['X-Captcha-Code'] = captchaCode.value.trim();
      }
      var body = {
        raw: raw,
        content: escapeHtml(raw).replace(/\n/g, '<br>'),
        allowNotification: true,
        subjectRef: ref,
        owner: {
          displayName: displayName.value.trim(),
          email: email.value.trim(),
          website: website.value.trim()
        }
      };
      submit.disabled = true;
      message.textContent = '';
      fetch(COMMENT_API, {
        method: 'POST',
        credentials: 'same-origin',
        headers: headers,
        body: JSON.stringify(body)
      })
        .then(readJson)
        .then(function (result) {
          if (result.ok) {
            text.value = '';
            captchaCode.value = '';
            captchaBox.hidden = true;
            var approved = result.body.spec && result.body.spec.approved;
            message.textContent = approved ? '评论已发表' : '评论已提交，审核通过后显示';
            return load(true);
          }
          if (result.body.captcha) {
            captchaImage.src = result.body.captcha.imageBase64;
            captchaCode.value = '';
            captchaBox.hidden = false;
          }
          message.textContent = result.body.detail || result.body.title || ('发表失败（' + result.status + '）');
        })
        .catch(function () { message.textContent = '发表失败，请稍后重试'; })
        .then(function () { submit.disabled = false; });
    });

    loadConfig().then(function (config) {
      var basic = config.commentBasic || {};
      var editor = config.commentEditor || {};
      if (basic.size > 0) size = basic.size;
      text.placeholder = editor.placeholder || '写下你的评论';
      if (editor.maxLength > 0) text.maxLength = editor.maxLength;
      return load(true);
    });
  }

  window.KnowSphereWidgets = window.KnowSphereWidgets || {};
  window.KnowSphereWidgets.initCommentWidget = initCommentWidget;
})();
